package com.example.kiotodocumentos.data.remote

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import java.io.File

/**
 * Descarga un documento PDF desde su URL a un archivo local y permite
 * compartirlo o abrirlo.
 */
object DocumentManager {

    /**
     * Nombre de archivo seguro: solo letras, dígitos, "._-" y espacios,
     * siempre terminando en .pdf.
     */
    private fun sanitizeFileName(name: String): String {
        // Slashes and other separators are dropped, so the file always lands directly in dir.
        // "a/b:c" becomes "abc.pdf", and "///" becomes ".pdf".
        val cleaned = name.ifBlank { "documento" }
            .filter { it.isLetterOrDigit() || it in "._- " }
            .trim()
        val withExt = if (cleaned.endsWith(".pdf", ignoreCase = true)) cleaned else "$cleaned.pdf"
        return withExt.ifBlank { "documento.pdf" }
    }

    /**
     * Descarga [url] a cacheDir/documents/ con el nombre saneado de [suggestedName].
     * Añade el Bearer token a mano si hay uno guardado.
     */
    suspend fun download(context: Context, url: String, suggestedName: String): Result<File> =
        withContext(Dispatchers.IO) {
            try {
                // The result of mkdirs is ignored. If the folder is missing, the write below
                // throws, and the catch returns that as a failure.
                val dir = File(context.cacheDir, "documents").apply { mkdirs() }
                val file = File(dir, sanitizeFileName(suggestedName))

                val requestBuilder = Request.Builder().url(url)
                // The token is read at call time. Without one, the request goes out with no
                // Authorization header.
                TokenStore.accessToken?.let {
                    requestBuilder.header("Authorization", "Bearer $it")
                }
                // use closes the response on every path, including the early returns.
                RetrofitClient.plainOkHttpClient.newCall(requestBuilder.build()).execute().use { response ->
                    if (!response.isSuccessful) {
                        return@withContext Result.failure(
                            Exception("Error ${response.code} descargando el documento")
                        )
                    }
                    val body = response.body
                        ?: return@withContext Result.failure(Exception("Respuesta vacía"))
                    // A second download with the same name overwrites the earlier file.
                    file.outputStream().use { out -> body.byteStream().copyTo(out) }
                }
                Result.success(file)
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

    // ── Compartir/abrir ───────────────────────────────────────────────────────

    /** URI con FileProvider de un archivo ya descargado. */
    fun uriFor(context: Context, file: File): Uri =
        FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)

    /** Abre el selector de compartir del sistema. */
    fun shareFile(context: Context, file: File) {
        // The authority must match a FileProvider declared as packageName.fileprovider that
        // exposes cacheDir/documents. Otherwise getUriForFile throws.
        val uri = uriFor(context, file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "application/pdf"
            putExtra(Intent.EXTRA_STREAM, uri)
            // Without this grant the receiving app cannot read the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(intent, "Compartir documento"))
    }

    /** Abre el PDF en el visor del dispositivo. */
    fun openExternally(context: Context, file: File) {
        val uri = uriFor(context, file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/pdf")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // NEW_TASK lets this start from a non-Activity context.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }
}
