/*
 * UI and view-model tests of the signed-in dashboard: the drawer, ordering by CURP, the history
 * with document open and send, the account screen and the recharge steps. Most tests create a user
 * with a given credit balance and a saved session, then launch the app. One test drives
 * OrderViewModel directly with until() and main-looper idling.
 */
package com.example.kiotodocumentos

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.example.kiotodocumentos.data.model.OrderRequest
import com.example.kiotodocumentos.data.remote.DocumentPrefs
import com.example.kiotodocumentos.data.remote.RetrofitClient
import com.example.kiotodocumentos.data.remote.TokenStore
import com.example.kiotodocumentos.ui.OrderStatusUiState
import com.example.kiotodocumentos.ui.OrderViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.io.File
import java.time.Duration

private const val CURP = "GODE561231HDFRRN09"

/** J7 to J11: the user's main dashboard. */
@RunWith(RobolectricTestRunner::class)
class DashboardTest : AppTestSupport() {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Adds the user, saves that user's session, then launches, so the app opens straight on the
     * dashboard.
     */
    private fun startAs(credits: Double, phone: String = "525512340000"): Int =
        stub.addUser("Ana", phone, "clave123", credits).also { signIn(it); launch() }

    /**
     * The drawer is opened through the "Menú" content description before tapping the entry.
     */
    private fun open(title: String) {
        waitFor("Servicios")
        compose.onNodeWithContentDescription("Menú").performClick()
        tap(title)
    }

    @Test
    fun drawerOpensClosesAndLogsOut() {
        startAs(0.0)
        open("Mis Movimientos")
        waitFor("Aún no tienes pedidos.")
        // After choosing an entry the drawer is closed, so its logout item is no longer displayed.
        compose.onNodeWithText("Cerrar sesión").assertIsNotDisplayed()
        compose.onNodeWithContentDescription("Menú").performClick()
        tap("Cerrar sesión")
        waitFor("Crear cuenta")
        assertNull(TokenStore.accessToken)
    }

    @Test
    fun orderByCurpIsWatchedUntilReady() {
        startAs(500.0)
        tap("Acta de nacimiento")
        type("CURP", CURP)
        tap("Solicitar documento")
        waitFor("Orden creada", substring = true)
        waitFor("Estatus: Success")
        tap("Consultar estatus")
        waitFor("Estatus: Success")
        tap("Nueva solicitud")
        waitFor("Identidad")
    }

    @Test
    fun aResetDuringAStatusCheckStaysIdle() {
        signIn(stub.addUser("Ana", "525512340000", "clave123", 500.0))
        val orders = OrderViewModel()
        orders.createOrder("acta-nacimiento", CURP)
        // This waits until the status check has started before resetting.
        until { orders.statusState.value == OrderStatusUiState.Loading }
        Thread.sleep(500) // the status reply arrives, but the main thread has not taken it yet
        orders.resetOrder()
        // Idling now delivers the status reply the reset raced with; the state must still be Idle
        // afterwards.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(OrderStatusUiState.Idle, orders.statusState.value)
    }

    @Test
    fun ordersNeedCreditsAndAValidCurp() {
        startAs(100.0)
        tap("Acta de nacimiento")
        type("CURP", CURP)
        tap("Solicitar documento")
        // With 100.0 in credits the birth certificate order is refused, while the order test above
        // succeeds with 500.0.
        waitFor("Créditos insuficientes")
        tap("Nueva solicitud")
        tap("CURP certificada")
        type("CURP", "NOESCURP")
        tap("Solicitar documento")
        // An invalid CURP still creates an order, which ends as Rejected.
        waitFor("Estatus: Rejected")
    }

    @Test
    fun historyOpensAndSendsTheDocument() {
        stub.addUser("Ana", "525512340000", "clave123", 500.0).also { signIn(it) }
        // The order is created through the API before launch, so the history shows it on first
        // load.
        runBlocking { RetrofitClient.apiService.createOrder(OrderRequest("acta-nacimiento", CURP)) }
        launch()
        open("Mis Movimientos")
        tap("Abrir")
        var opened: Intent? = null
        // Tapping "Abrir" starts an activity asynchronously, so this polls until one has been
        // recorded.
        until { shadowOf(app).nextStartedActivity?.also { opened = it } != null }
        assertEquals(Intent.ACTION_VIEW, opened!!.action)
        assertEquals("com.example.kiotodocumentos.fileprovider", opened!!.data!!.authority)
        // Exactly one file must be in the documents cache folder, and it must start with the PDF
        // signature bytes.
        val pdf = File(app.cacheDir, "documents").listFiles()!!.single()
        assertEquals("%PDF", pdf.readBytes().copyOf(4).decodeToString())
        tap("WhatsApp")
        type("Número de WhatsApp", "5512345678")
        tap("Enviar")
        waitFor("Documento enviado a 5512345678")
        // The number used for sending must be kept for the next send.
        assertEquals("5512345678", DocumentPrefs.getSavedWhatsAppNumber())
    }

    @Test
    fun accountShowsCreditsAndChangesEmailWithACode() {
        startAs(250.0)
        open("Mi Cuenta")
        // The balance is shown with two decimals.
        waitFor("$250.00 MXN")
        // Turning on auto-send with no number saved only asks for one.
        compose.onNode(isToggleable()).performClick()
        waitFor("Escribe tu número de WhatsApp para activarlo")
        compose.onNodeWithContentDescription("Editar Datos").performClick()
        type("Nuevo Correo Electrónico", "ana@example.com")
        tap("Solicitar Código")
        waitFor("Código OTP")
        type("Código OTP", stub.otpFor("525512340000")!!)
        tap("Confirmar")
        waitFor("Datos actualizados exitosamente")
        waitFor("Correo: ana@example.com")
    }

    @Test
    fun rechargeGoesFromAmountToConceptToReceipt() {
        startAs(0.0)
        open("Recargar Créditos")
        // The screen waits for the bank info to load, shown as the stub's CLABE.
        waitFor("CLABE: ${stub.settings.clabe}")
        type("Monto a recargar", "100")
        tap("Generar concepto")
        // 100 is under the stub's minimum, so the concept request fails with the minimum message.
        waitFor("El monto mínimo es", substring = true)
        compose.onNodeWithText("Monto a recargar").performTextReplacement("500")
        tap("Generar concepto")
        waitFor("Concepto:", substring = true)
        tap("Cancelar recarga")
        waitFor("Solicitud cancelada")
        // After the cancel the screen is back at the amount step with "500" still typed, so one
        // tap generates a new concept.
        tap("Generar concepto")
        tap("Ya transferí: subir comprobante")
        tap("Elegir foto")
        val receipt = Uri.parse("content://fotos/comprobante.jpg")
        // The content is registered before the result arrives, so the upload can read its three
        // bytes.
        shadowOf(app.contentResolver).registerInputStream(receipt, ByteArrayInputStream(byteArrayOf(1, 2, 3)))
        lateinit var activity: Activity
        scenario.onActivity { activity = it }
        // This is the GetContent request made by "Elegir foto".
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        // Delivering RESULT_OK with the uri triggers the upload for the current concept.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(receipt))
        waitFor("Comprobante recibido, lo revisaremos en breve")
        waitFor("¡Listo!", substring = true)
        // This advances the main looper's clock by five seconds. The history is then expected to
        // list the uploaded request as in review and the first request as cancelled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        waitFor("En revisión", substring = true)
        waitFor("Cancelado", substring = true)
    }
}
