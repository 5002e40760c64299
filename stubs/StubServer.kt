// Stand-in of the app's server for tests and local runs. All state lives in memory;
// OTP codes and WhatsApp sends are logged to stdout, never really sent.
package stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class StubSettings(
    @Volatile var clabe: String = "012180001234567897",
    @Volatile var bankName: String = "BBVA México",
    @Volatile var holderName: String = "Kioto Documentos S.A. de C.V.",
    @Volatile var minRechargeAmount: Double = 300.0,
    @Volatile var latestVersionCode: Int = 5,
    @Volatile var latestVersionName: String = "1.4",
    @Volatile var minVersionCode: Int = 1,
    @Volatile var updateMessage: String = "Hay una nueva versión disponible.",
    @Volatile var apkUrl: String = "https://example.com/kiotodocumentos.apk",
    @Volatile var adminPhone: String = "5210000000",
    @Volatile var adminPassword: String = "admin1234",
    @Volatile var processingMillis: Long = 1000,
)

class StubServer(val port: Int = 8080) {
    val settings = StubSettings()
    val baseUrl: String get() = "http://127.0.0.1:${server?.address?.port ?: port}/"

    private class User(
        val id: Int, var name: String, var phone: String, var email: String?, var password: String,
        var credits: Double = 0.0, var role: String = "user", var verified: Boolean = false,
        var banned: Boolean = false, var muted: Boolean = false,
        var autoSend: Boolean = false, var autoNumber: String? = null,
    )
    private class Svc(
        val id: String, val name: String, val requirement: String, val schedule: String,
        var price: Double, val estimatedTime: String, val category: String,
    )
    private class Order(
        val id: Long, val userId: Int, val serviceId: String, val serviceTitle: String, val curp: String,
        val price: Double, val createdMs: Long, val createdAt: String,
        var status: String = "Pending", var comments: String? = null, var documentUrl: String? = null,
    )
    private class Recharge(
        val id: Int, val userId: Int, val amount: Double, val concept: String, val ticketNumber: String,
        val createdAt: String, var status: String = "Pendiente", var photoPath: String? = null,
        var confirmedAt: String? = null, var cancelledAt: String? = null, var rejectReason: String? = null,
    )
    private class Otp(val code: String, val purpose: String, val email: String? = null, val password: String? = null)
    private class Resp(val status: Int, val type: String, val bytes: ByteArray)
    private class HttpError(val status: Int, message: String) : RuntimeException(message)
    private class Part(val filename: String?, val data: ByteArray)
    private class Req(val ex: HttpExchange, val user: User?, val params: List<String>, val query: Map<String, String>, val raw: ByteArray) {
        val body: JsonObject by lazy {
            val text = String(raw, Charsets.UTF_8)
            if (text.isBlank()) JsonObject() else try {
                JsonParser.parseString(text).takeIf { it.isJsonObject }?.asJsonObject
            } catch (e: Exception) { null } ?: throw HttpError(400, "JSON inválido")
        }
        val me: User get() = user!!
    }
    private enum class Access { OPEN, PUBLIC, USER, ADMIN }
    private class Route(val method: String, val regex: Regex, val access: Access, val handle: (Req) -> Resp)

    private val lock = Any()
    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    private val random = SecureRandom()
    private val users = LinkedHashMap<Int, User>()
    private val services = LinkedHashMap<String, Svc>()
    private val orders = LinkedHashMap<Long, Order>()
    private val recharges = LinkedHashMap<Int, Recharge>()
    private val photos = HashMap<Int, ByteArray>()
    private val otps = HashMap<String, Otp>()
    private val lastOtp = HashMap<String, String>()
    private val accessTokens = HashMap<String, Int>()
    private val refreshTokens = HashMap<String, Int>()
    private var nextUserId = 1
    private var nextOrderId = 1L
    private var nextRechargeId = 1
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private val routes = mutableListOf<Route>()

    fun start(): StubServer {
        synchronized(lock) {
            check(server == null) { "StubServer already started" }
            if (users.values.none { it.role == "admin" }) {
                users[nextUserId] = User(nextUserId++, "Administrador", settings.adminPhone, null, settings.adminPassword,
                    role = "admin", verified = true)
            }
            if (services.isEmpty()) seedServices()
            val pool = Executors.newFixedThreadPool(8) { r -> Thread(r, "stub-server").apply { isDaemon = true } }
            val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
            http.executor = pool
            http.createContext("/") { handle(it) }
            http.start()
            server = http
            executor = pool
        }
        return this
    }

    fun stop() {
        val (http, pool) = synchronized(lock) { (server to executor).also { server = null; executor = null } }
        http?.stop(0)
        pool?.shutdownNow()
    }

    fun otpFor(phone: String): String? = synchronized(lock) { lastOtp[phone] }

    fun addUser(name: String, phone: String, password: String, credits: Double = 0.0, email: String? = null): Int =
        synchronized(lock) {
            require(users.values.none { it.phone == phone }) { "Phone $phone already registered" }
            val u = User(nextUserId++, name, phone, email, password, credits = credits, verified = true)
            users[u.id] = u
            u.id
        }

    fun sessionFor(userId: Int): Pair<String, String> = synchronized(lock) {
        issueTokens(users[userId] ?: throw IllegalArgumentException("No user $userId"))
    }

    private fun seedServices() {
        val schedule = "Lunes a domingo, 24 horas"
        listOf(
            Svc("acta-nacimiento", "Acta de nacimiento", "CURP del titular", schedule, 150.0, "5 a 15 minutos", "Actas"),
            Svc("acta-matrimonio", "Acta de matrimonio", "CURP de uno de los contrayentes", schedule, 180.0, "10 a 30 minutos", "Actas"),
            Svc("acta-defuncion", "Acta de defunción", "CURP de la persona fallecida", schedule, 180.0, "10 a 30 minutos", "Actas"),
            Svc("curp-certificada", "CURP certificada", "CURP del titular", schedule, 50.0, "5 minutos", "Identidad"),
            Svc("constancia-fiscal", "Constancia de situación fiscal (RFC)", "CURP del contribuyente", "Lunes a viernes, 9:00 a 18:00", 120.0, "15 a 60 minutos", "Fiscal"),
        ).forEach { services[it.id] = it }
    }

    // ── Plumbing ──────────────────────────────────────────────────────────────
    private fun handle(ex: HttpExchange) {
        val resp = try {
            val raw = ex.requestBody.readBytes()
            synchronized(lock) { dispatch(ex, raw) }
        } catch (e: HttpError) {
            fail(e.message ?: "Error", e.status)
        } catch (e: Exception) {
            e.printStackTrace()
            fail("Error interno del servidor", 500)
        }
        try {
            ex.responseHeaders.set("Content-Type", resp.type)
            ex.sendResponseHeaders(resp.status, if (resp.bytes.isEmpty()) -1 else resp.bytes.size.toLong())
            if (resp.bytes.isNotEmpty()) ex.responseBody.use { it.write(resp.bytes) }
        } catch (_: Exception) {
        } finally {
            ex.close()
        }
    }

    private fun dispatch(ex: HttpExchange, raw: ByteArray): Resp {
        settleOrders()
        val path = ex.requestURI.path.trim('/')
        val matches = routes.mapNotNull { r -> r.regex.matchEntire(path)?.let { r to it } }
        if (matches.isEmpty()) return fail("Ruta no encontrada", 404)
        val (route, m) = matches.firstOrNull { it.first.method == ex.requestMethod } ?: return fail("Método no permitido", 405)
        val token = ex.requestHeaders.getFirst("Authorization")?.trim()
            ?.let { Regex("(?i)^Bearer\\s+(\\S+)$").find(it)?.groupValues?.get(1) }
        val user = token?.let { accessTokens[it] }?.let { users[it] }
        if (route.access != Access.OPEN) {
            if (user?.banned == true) return fail(SUSPENDED, 403)
            if (route.access != Access.PUBLIC && user == null) return fail("No autorizado", 401)
            if (route.access == Access.ADMIN && user!!.role != "admin") return fail("Acceso solo para administradores", 403)
        }
        return route.handle(Req(ex, user, m.groupValues.drop(1), parseQuery(ex.requestURI.rawQuery), raw))
    }

    private fun route(method: String, pattern: String, access: Access, handle: (Req) -> Resp) {
        routes += Route(method, Regex(pattern), access, handle)
    }

    private fun parseQuery(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val k = it.substringBefore('=')
            val v = if ('=' in it) it.substringAfter('=') else ""
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }

    private fun json(body: Any?, status: Int = 200) =
        Resp(status, "application/json; charset=utf-8", gson.toJson(body).toByteArray(Charsets.UTF_8))
    private fun result(success: Boolean, message: String, status: Int = 200, vararg extra: Pair<String, Any?>) =
        json(linkedMapOf<String, Any?>("success" to success, "message" to message).apply { putAll(extra) }, status)
    private fun ok(message: String, vararg extra: Pair<String, Any?>) = result(true, message, 200, *extra)
    private fun fail(message: String, status: Int = 200, vararg extra: Pair<String, Any?>) = result(false, message, status, *extra)

    private fun JsonObject.str(k: String): String? {
        val e = get(k) ?: return null
        if (e.isJsonNull) return null
        if (!e.isJsonPrimitive) throw HttpError(400, "Campo inválido: $k")
        return e.asString
    }
    private fun JsonObject.num(k: String): Double? = str(k)?.trim()?.let {
        it.toDoubleOrNull()?.takeIf { d -> d.isFinite() } ?: throw HttpError(400, "Campo inválido: $k")
    }
    private fun JsonObject.int(k: String): Int? = num(k)?.let {
        if (it != Math.floor(it)) throw HttpError(400, "Campo inválido: $k") else it.toInt()
    }
    private fun JsonObject.bool(k: String): Boolean? {
        val e = get(k) ?: return null
        if (e.isJsonNull) return null
        if (e.isJsonPrimitive && e.asJsonPrimitive.isBoolean) return e.asBoolean
        return when (str(k)?.trim()?.lowercase()) {
            "true", "1" -> true
            "false", "0" -> false
            else -> throw HttpError(400, "Campo inválido: $k")
        }
    }

    private fun now(): String = LocalDateTime.now().format(DATE)
    private fun money(x: Double) = String.format(Locale.US, "%.2f", x)
    private fun round2(x: Double) = Math.round(x * 100) / 100.0

    private fun issueTokens(u: User): Pair<String, String> {
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        accessTokens[access] = u.id
        refreshTokens[refresh] = u.id
        return access to refresh
    }

    private fun tokenResp(u: User, message: String): Resp {
        if (u.banned) return fail(BLOCKED)
        val (access, refresh) = issueTokens(u)
        return ok(message, "accessToken" to access, "refreshToken" to refresh, "role" to u.role)
    }

    private fun sendOtp(phone: String, purpose: String, email: String? = null, password: String? = null) {
        val code = String.format("%06d", random.nextInt(1_000_000))
        otps[phone] = Otp(code, purpose, email, password)
        lastOtp[phone] = code
        println("[stub] OTP para $phone: $code")
    }

    private fun takeOtp(phone: String, purpose: String, code: String?): Otp? =
        otps[phone]?.takeIf { it.purpose == purpose && code != null && it.code == code.trim() }?.also { otps.remove(phone) }

    private fun logWhatsApp(number: String, o: Order) =
        println("[stub] WhatsApp a $number: ${o.serviceTitle} (CURP ${o.curp}) ${o.documentUrl}")

    private fun userByLogin(login: String): User? {
        val l = login.trim()
        return users.values.firstOrNull { it.phone == l } ?: users.values.firstOrNull { it.email != null && it.email.equals(l, true) }
    }

    private fun settleOrders() {
        val nowMs = System.currentTimeMillis()
        for (o in orders.values) {
            if (o.status != "Pending" || nowMs - o.createdMs < settings.processingMillis) continue
            val owner = users[o.userId]
            if (CURP.matches(o.curp)) {
                o.status = "Success"
                o.documentUrl = "${baseUrl}documents/${o.id}.pdf"
                if (owner != null && owner.autoSend && owner.autoNumber != null) logWhatsApp(owner.autoNumber!!, o)
            } else {
                o.status = "Rejected"
                o.comments = "CURP inválida"
                owner?.let { it.credits = round2(it.credits + o.price) }
            }
        }
    }

    private fun orderJson(o: Order) = linkedMapOf(
        "id" to o.id, "serviceId" to o.serviceId, "serviceTitle" to o.serviceTitle, "curp" to o.curp,
        "status" to o.status, "comments" to o.comments, "documentUrl" to o.documentUrl,
        "price" to money(o.price), "currency" to "MXN", "createdAt" to o.createdAt,
    )

    private fun history(list: Collection<Order>, q: Map<String, String>): Resp {
        val start = q["start"]?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        val length = q["length"]?.toIntOrNull() ?: 50
        val sorted = list.sortedByDescending { it.id }
        val page = sorted.drop(start).let { if (length < 0) it else it.take(length) }
        return json(linkedMapOf("recordsTotal" to sorted.size, "recordsFiltered" to sorted.size, "data" to page.map(::orderJson)))
    }

    private fun rechargeJson(r: Recharge, admin: Boolean): Map<String, Any?> {
        val m = linkedMapOf<String, Any?>("id" to r.id)
        if (admin) users[r.userId].let {
            m["userId"] = r.userId; m["userName"] = it?.name ?: ""; m["userPhone"] = it?.phone ?: ""; m["userEmail"] = it?.email
        }
        m += listOf("amount" to r.amount, "concept" to r.concept, "ticketNumber" to r.ticketNumber, "status" to r.status,
            "photoPath" to r.photoPath, "createdAt" to r.createdAt, "confirmedAt" to r.confirmedAt, "cancelledAt" to r.cancelledAt)
        if (admin) m["rejectReason"] = r.rejectReason
        return m
    }

    private fun settingsJson() = with(settings) {
        linkedMapOf(
            "clabe" to clabe, "bankName" to bankName, "holderName" to holderName, "minRechargeAmount" to minRechargeAmount,
            "latestVersionCode" to latestVersionCode, "latestVersionName" to latestVersionName,
            "minVersionCode" to minVersionCode, "updateMessage" to updateMessage, "apkUrl" to apkUrl,
        )
    }

    private fun ownRecharge(req: Req): Recharge =
        recharges[req.params[0].toInt()]?.takeIf { it.userId == req.me.id } ?: throw HttpError(404, "Solicitud no encontrada")

    private fun pdf(o: Order): ByteArray {
        fun esc(s: String) = s.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
        val lines = listOf(o.serviceTitle, "CURP: ${o.curp}", "Orden #${o.id} - ${o.createdAt}", "Documento de prueba emitido por el servidor stub")
        val content = buildString {
            append("BT\n/F1 20 Tf\n72 720 Td\n(Kioto Documentos) Tj\n/F1 12 Tf\n")
            lines.forEach { append("0 -28 Td\n(${esc(it)}) Tj\n") }
            append("ET")
        }
        val objects = listOf(
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 5 0 R >> >> /Contents 4 0 R >>",
            "<< /Length ${content.toByteArray(Charsets.ISO_8859_1).size} >>\nstream\n$content\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
        )
        val out = ByteArrayOutputStream()
        fun w(s: String) = out.write(s.toByteArray(Charsets.ISO_8859_1))
        w("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n")
        val offsets = objects.mapIndexed { i, body -> out.size().also { w("${i + 1} 0 obj\n$body\nendobj\n") } }
        val xref = out.size()
        w("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { w(String.format("%010d 00000 n \n", it)) }
        w("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return out.toByteArray()
    }

    private fun multipart(req: Req): Map<String, Part> {
        val type = req.ex.requestHeaders.getFirst("Content-Type").orEmpty()
        if (!type.lowercase().startsWith("multipart/form-data")) throw HttpError(400, "Se esperaba multipart/form-data")
        val boundary = Regex("boundary=(?:\"([^\"]+)\"|([^;\\s]+))", RegexOption.IGNORE_CASE).find(type)
            ?.groupValues?.let { it[1].ifEmpty { it[2] } } ?: throw HttpError(400, "Falta el boundary")
        val body = req.raw
        val delim = "--$boundary".toByteArray(Charsets.ISO_8859_1)
        val next = "\r\n--$boundary".toByteArray(Charsets.ISO_8859_1)
        val sep = "\r\n\r\n".toByteArray(Charsets.ISO_8859_1)
        val parts = LinkedHashMap<String, Part>()
        var pos = indexOf(body, delim, 0).takeIf { it >= 0 } ?: throw HttpError(400, "Multipart inválido")
        pos += delim.size
        while (pos + 1 < body.size && !(body[pos] == '-'.code.toByte() && body[pos + 1] == '-'.code.toByte())) {
            val headerEnd = indexOf(body, sep, pos).takeIf { it >= 0 } ?: throw HttpError(400, "Multipart inválido")
            val headers = String(body, pos, headerEnd - pos, Charsets.UTF_8)
            val end = indexOf(body, next, headerEnd + sep.size).takeIf { it >= 0 } ?: throw HttpError(400, "Multipart inválido")
            val disposition = headers.lines().firstOrNull { it.trim().startsWith("content-disposition", true) }.orEmpty()
            val name = Regex("\\bname=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
            val filename = Regex("\\bfilename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
            if (name != null) parts[name] = Part(filename, body.copyOfRange(headerEnd + sep.size, end))
            pos = end + next.size
        }
        return parts
    }

    private fun indexOf(data: ByteArray, pattern: ByteArray, from: Int): Int {
        outer@ for (i in from..data.size - pattern.size) {
            for (j in pattern.indices) if (data[i + j] != pattern[j]) continue@outer
            return i
        }
        return -1
    }

    // ── Endpoints ─────────────────────────────────────────────────────────────
    init {
        route("POST", "login", Access.OPEN) { req ->
            val u = userByLogin(req.body.str("login").orEmpty())
            when {
                u == null || u.password != req.body.str("password") -> fail("Usuario o contraseña incorrectos")
                !u.verified -> fail("Tu cuenta aún no está verificada")
                else -> tokenResp(u, "Bienvenido, ${u.name}")
            }
        }
        route("POST", "register", Access.OPEN) { req ->
            val name = req.body.str("name")?.trim().orEmpty()
            val phone = req.body.str("phone")?.trim().orEmpty()
            val password = req.body.str("password").orEmpty()
            val existing = users.values.firstOrNull { it.phone == phone }
            when {
                name.isBlank() || phone.isBlank() || password.isBlank() -> fail("Todos los campos son obligatorios")
                password != req.body.str("confirmPassword") -> fail("Las contraseñas no coinciden")
                existing != null && existing.verified -> fail("Este número ya está registrado")
                else -> {
                    if (existing != null) { existing.name = name; existing.password = password }
                    else users[nextUserId] = User(nextUserId++, name, phone, null, password)
                    sendOtp(phone, "register")
                    ok("Te enviamos un código por WhatsApp", "phone" to phone)
                }
            }
        }
        route("POST", "auth/verify-otp", Access.OPEN) { req ->
            val phone = req.body.str("phone")?.trim().orEmpty()
            val u = users.values.firstOrNull { it.phone == phone && !it.verified }
            if (u == null || takeOtp(phone, "register", req.body.str("code")) == null) fail("Código incorrecto")
            else { u.verified = true; tokenResp(u, "Cuenta verificada") }
        }
        route("POST", "auth/forgot-password", Access.OPEN) { req ->
            val phone = req.body.str("phone")?.trim().orEmpty()
            if (users.values.none { it.phone == phone && it.verified }) fail("No existe una cuenta con ese número")
            else { sendOtp(phone, "reset"); ok("Te enviamos un código por WhatsApp") }
        }
        route("POST", "auth/reset-password", Access.OPEN) { req ->
            val phone = req.body.str("phone")?.trim().orEmpty()
            val password = req.body.str("newPassword").orEmpty()
            val u = users.values.firstOrNull { it.phone == phone && it.verified }
            when {
                password.isBlank() -> fail("La nueva contraseña es obligatoria")
                password != req.body.str("confirmPassword") -> fail("Las contraseñas no coinciden")
                u == null || takeOtp(phone, "reset", req.body.str("code")) == null -> fail("Código incorrecto")
                else -> { u.password = password; tokenResp(u, "Contraseña actualizada") }
            }
        }
        route("POST", "auth/refresh", Access.OPEN) { req ->
            val u = req.body.str("refreshToken")?.let { refreshTokens[it] }?.let { users[it] }
            if (u == null) fail("Sesión inválida, inicia sesión de nuevo", 401)
            else UUID.randomUUID().toString().let { accessTokens[it] = u.id; json(linkedMapOf("accessToken" to it, "role" to u.role)) }
        }
        route("GET", "services", Access.PUBLIC) {
            json(services.values.map {
                linkedMapOf("id" to it.id, "name" to it.name, "requirement" to it.requirement, "schedule" to it.schedule,
                    "price" to money(it.price), "estimatedTime" to it.estimatedTime, "category" to it.category)
            })
        }
        route("GET", "app/version", Access.PUBLIC) {
            json(settingsJson().filterKeys { k -> k in VERSION_KEYS })
        }
        route("POST", "create/order", Access.USER) { req ->
            val svc = req.body.str("serviceID")?.trim()?.let { services[it] }
            val curp = req.body.str("CURP")?.trim()?.uppercase().orEmpty()
            val u = req.me
            when {
                svc == null -> fail("Servicio no encontrado", 200, "redirectUrl" to null)
                curp.isBlank() -> fail("La CURP es obligatoria", 200, "redirectUrl" to null)
                u.credits < svc.price -> fail("Créditos insuficientes", 200, "redirectUrl" to null)
                else -> {
                    u.credits = round2(u.credits - svc.price)
                    val o = Order(nextOrderId++, u.id, svc.id, svc.name, curp, svc.price, System.currentTimeMillis(), now())
                    orders[o.id] = o
                    ok("Orden creada. Tu documento estará listo en unos momentos.", "redirectUrl" to null)
                }
            }
        }
        route("GET", "orders/status", Access.USER) { req ->
            val curp = req.query["curp"]?.trim().orEmpty()
            val o = orders.values.filter { it.curp.equals(curp, true) && (it.userId == req.me.id || req.me.role == "admin") }
                .maxByOrNull { it.id }
            json(linkedMapOf("found" to (o != null), "order" to o?.let(::orderJson)))
        }
        route("GET", "orders/history", Access.USER) { req ->
            history(orders.values.filter { req.me.role == "admin" || it.userId == req.me.id }, req.query)
        }
        route("GET", "documents/(\\d+)\\.pdf", Access.USER) { req ->
            val o = req.params[0].toLongOrNull()?.let { orders[it] } ?: throw HttpError(404, "Documento no encontrado")
            when {
                o.userId != req.me.id && req.me.role != "admin" -> fail("No tienes acceso a este documento", 403)
                o.status != "Success" -> fail("Documento no disponible", 404)
                else -> Resp(200, "application/pdf", pdf(o))
            }
        }
        route("POST", "documents/send-whatsapp", Access.USER) { req ->
            val o = req.body.num("orderId")?.toLong()?.let { orders[it] }
                ?.takeIf { it.userId == req.me.id || req.me.role == "admin" } ?: throw HttpError(404, "Orden no encontrada")
            val number = req.body.str("whatsappNumber")?.trim().orEmpty()
            when {
                o.status != "Success" -> fail("El documento aún no está disponible")
                req.me.muted -> fail("Envíos por WhatsApp silenciados para esta cuenta")
                !Regex("\\d{10,15}").matches(number) -> fail("Número de WhatsApp inválido")
                else -> { logWhatsApp(number, o); ok("Documento enviado a $number") }
            }
        }
        route("GET", "account/me", Access.USER) { req ->
            with(req.me) { json(linkedMapOf("name" to name, "phone" to phone, "email" to email, "credits" to credits, "role" to role)) }
        }
        route("POST", "account/request-update", Access.USER) { req ->
            val email = req.body.str("newEmail")?.trim()?.takeIf { it.isNotEmpty() }
            val password = req.body.str("newPassword")?.takeIf { it.isNotBlank() }
            when {
                email == null && password == null -> fail("Indica un nuevo correo o una nueva contraseña")
                email != null && emailTaken(email, req.me) -> fail("Ese correo ya está registrado")
                else -> { sendOtp(req.me.phone, "update", email, password); ok("Te enviamos un código por WhatsApp") }
            }
        }
        route("POST", "account/confirm-update", Access.USER) { req ->
            val u = req.me
            val pending = otps[u.phone]?.takeIf { it.purpose == "update" && it.code == req.body.str("code")?.trim() }
            if (pending == null) return@route fail("Código incorrecto")
            val email = req.body.str("newEmail")?.trim()?.takeIf { it.isNotEmpty() } ?: pending.email
            val password = req.body.str("newPassword")?.takeIf { it.isNotBlank() } ?: pending.password
            if (email != null && emailTaken(email, u)) return@route fail("Ese correo ya está registrado")
            otps.remove(u.phone)
            email?.let { u.email = it }
            password?.let { u.password = it }
            ok("Datos actualizados")
        }
        route("GET", "account/whatsapp-auto-send", Access.USER) { req ->
            json(linkedMapOf("enabled" to req.me.autoSend, "whatsappNumber" to req.me.autoNumber))
        }
        route("POST", "account/whatsapp-auto-send", Access.USER) { req ->
            val u = req.me
            val enabled = req.body.bool("enabled") ?: throw HttpError(400, "Falta el campo enabled")
            val number = req.body.str("whatsappNumber")?.trim()?.takeIf { it.isNotEmpty() }
            if (enabled && number == null && u.autoNumber == null) return@route fail("Indica un número de WhatsApp para activar el envío automático", 400)
            number?.let { u.autoNumber = it }
            u.autoSend = enabled
            json(linkedMapOf("enabled" to u.autoSend, "whatsappNumber" to u.autoNumber))
        }
        route("GET", "recharge/info", Access.USER) {
            json(settingsJson().filterKeys { k -> k !in VERSION_KEYS })
        }
        route("POST", "recharge/generate-concept", Access.USER) { req ->
            val amount = req.body.num("amount") ?: throw HttpError(400, "Monto inválido")
            val min = settings.minRechargeAmount
            if (amount < min) return@route fail("El monto mínimo es $${money(min)}")
            var concept: String
            do concept = "KIO${req.me.id}${String.format("%04d", random.nextInt(10_000))}" while (recharges.values.any { it.concept == concept })
            val id = nextRechargeId++
            val ticket = "TKT-${LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"))}-${String.format("%04d", id)}"
            recharges[id] = Recharge(id, req.me.id, amount, concept, ticket, now())
            ok("Realiza tu transferencia usando el concepto $concept", "requestId" to id, "concept" to concept,
                "ticketNumber" to ticket, "amount" to amount)
        }
        route("POST", "recharge/(\\d+)/upload-photo", Access.USER) { req ->
            val r = ownRecharge(req)
            if (r.status != "Pendiente") return@route fail("La solicitud ya no acepta comprobantes")
            val photo = multipart(req)["photo"]
            if (photo == null || photo.data.isEmpty()) return@route fail("Falta la foto del comprobante")
            val ext = photo.filename?.substringAfterLast('.', "")?.lowercase()?.takeIf { it in setOf("jpg", "jpeg", "png", "webp") } ?: "jpg"
            photos[r.id] = photo.data
            r.photoPath = "recharges/${r.id}.$ext"
            r.status = "En revisión"
            ok("Comprobante recibido, lo revisaremos en breve")
        }
        route("POST", "recharge/(\\d+)/cancel", Access.USER) { req ->
            val r = ownRecharge(req)
            if (r.status != "Pendiente" && r.status != "En revisión") return@route fail("La solicitud ya no se puede cancelar")
            r.status = "Cancelado"
            r.cancelledAt = now()
            ok("Solicitud cancelada")
        }
        route("GET", "recharge/history", Access.USER) { req ->
            json(mapOf("data" to recharges.values.filter { it.userId == req.me.id }.sortedByDescending { it.id }.map { rechargeJson(it, false) }))
        }
        route("GET", "admin/users", Access.ADMIN) {
            json(users.values.filter { it.verified }.map {
                linkedMapOf("id" to it.id, "name" to it.name, "phone" to it.phone, "email" to it.email, "credits" to it.credits,
                    "role" to it.role, "is_banned" to (if (it.banned) 1 else 0), "is_muted" to (if (it.muted) 1 else 0))
            })
        }
        route("POST", "admin/users/(\\d+)/action", Access.ADMIN) { req ->
            val u = users[req.params[0].toInt()] ?: throw HttpError(404, "Usuario no encontrado")
            val action = req.body.str("action")?.trim().orEmpty()
            if (action !in ACTIONS) return@route fail("Acción desconocida: $action", 400)
            if (u.role == "admin") return@route fail("No se puede modificar una cuenta de administrador")
            val amount = if (action.endsWith("_credits")) {
                req.body.num("amount")?.takeIf { it > 0 } ?: return@route fail("El monto debe ser mayor a 0", 400)
            } else 0.0
            when (action) {
                "ban" -> { u.banned = true; ok("Usuario ${u.name} suspendido") }
                "unban" -> { u.banned = false; ok("Usuario ${u.name} reactivado") }
                "mute" -> { u.muted = true; ok("Envíos por WhatsApp silenciados para ${u.name}") }
                "unmute" -> { u.muted = false; ok("Envíos por WhatsApp reactivados para ${u.name}") }
                "delete" -> { deleteUser(u); ok("Usuario ${u.name} eliminado") }
                "add_credits" -> { u.credits = round2(u.credits + amount); ok("Se agregaron $${money(amount)} créditos a ${u.name}") }
                else -> if (amount > u.credits) fail("${u.name} solo tiene $${money(u.credits)} créditos")
                        else { u.credits = round2(u.credits - amount); ok("Se quitaron $${money(amount)} créditos a ${u.name}") }
            }
        }
        route("GET", "admin/users/(\\d+)/orders", Access.ADMIN) { req ->
            val u = users[req.params[0].toInt()] ?: throw HttpError(404, "Usuario no encontrado")
            history(orders.values.filter { it.userId == u.id }, req.query)
        }
        route("GET", "admin/settings", Access.ADMIN) { json(settingsJson()) }
        route("PATCH", "admin/settings", Access.ADMIN) { req ->
            val b = req.body
            val min = b.num("minRechargeAmount")
            if (min != null && min < 0) return@route fail("El monto mínimo no puede ser negativo", 400)
            val latest = b.int("latestVersionCode")
            val minVersion = b.int("minVersionCode")
            with(settings) {
                b.str("clabe")?.let { clabe = it }
                b.str("bankName")?.let { bankName = it }
                b.str("holderName")?.let { holderName = it }
                min?.let { minRechargeAmount = it }
                latest?.let { latestVersionCode = it }
                b.str("latestVersionName")?.let { latestVersionName = it }
                minVersion?.let { minVersionCode = it }
                b.str("updateMessage")?.let { updateMessage = it }
                b.str("apkUrl")?.let { apkUrl = it }
            }
            json(settingsJson())
        }
        route("POST", "admin/services/([^/]+)/price", Access.ADMIN) { req ->
            val svc = services[URLDecoder.decode(req.params[0], "UTF-8")] ?: throw HttpError(404, "Servicio no encontrado")
            val price = req.body.num("price") ?: throw HttpError(400, "Precio inválido")
            if (price <= 0) return@route fail("El precio debe ser mayor a 0", 400)
            svc.price = round2(price)
            ok("Precio actualizado")
        }
        route("GET", "admin/recharges", Access.ADMIN) {
            json(mapOf("data" to recharges.values.sortedByDescending { it.id }.map { rechargeJson(it, true) }))
        }
        route("POST", "admin/credits/assign", Access.ADMIN) { req ->
            val u = req.body.str("identifier")?.let(::userByLogin)?.takeIf { it.verified } ?: throw HttpError(404, "Usuario no encontrado")
            val amount = req.body.num("amount") ?: throw HttpError(400, "Monto inválido")
            when {
                amount == 0.0 -> fail("El monto no puede ser 0", 400)
                amount > 0 -> { u.credits = round2(u.credits + amount); ok("Se asignaron $${money(amount)} créditos a ${u.name}") }
                -amount > u.credits -> fail("${u.name} solo tiene $${money(u.credits)} créditos")
                else -> { u.credits = round2(u.credits + amount); ok("Se quitaron $${money(-amount)} créditos a ${u.name}") }
            }
        }
    }

    private fun emailTaken(email: String, self: User) = users.values.any { it !== self && it.email.equals(email, true) }

    private fun deleteUser(u: User) {
        users.remove(u.id)
        accessTokens.values.removeAll { it == u.id }
        refreshTokens.values.removeAll { it == u.id }
        otps.remove(u.phone)
        orders.values.removeAll { it.userId == u.id }
        recharges.values.filter { it.userId == u.id }.forEach { photos.remove(it.id); recharges.remove(it.id) }
    }

    companion object {
        private val DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        private val CURP = Regex("^[A-Z]{4}\\d{6}[HM][A-Z]{5}[A-Z0-9]\\d$")
        private val VERSION_KEYS = setOf("latestVersionCode", "latestVersionName", "minVersionCode", "updateMessage", "apkUrl")
        private val ACTIONS = setOf("ban", "unban", "mute", "unmute", "delete", "add_credits", "remove_credits")
        private const val SUSPENDED = "Tu cuenta ha sido suspendida por un administrador."
        private const val BLOCKED = "Tu cuenta está bloqueada. Contacta al administrador."
    }
}

fun main(args: Array<String>) {
    val stub = StubServer(args.getOrNull(0)?.toIntOrNull() ?: 8080).start()
    Runtime.getRuntime().addShutdownHook(Thread { stub.stop() })
    println("[stub] Servidor en ${stub.baseUrl}")
    println("[stub] Admin: ${stub.settings.adminPhone} / ${stub.settings.adminPassword}")
    CountDownLatch(1).await()
}
