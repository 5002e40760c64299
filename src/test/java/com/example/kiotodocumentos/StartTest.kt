/*
 * Launches the app against the stub server and checks each destination of the start-up check. A
 * saved session leads to the user or admin home by role, and a refused refresh clears the session
 * and shows the welcome screen. A version below the server's minimum forces an update, an
 * unreachable server offers a retry, and a banned account is blocked with the server's own
 * message.
 */
package com.example.kiotodocumentos

import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.example.kiotodocumentos.data.remote.AdminUserActionRequest
import com.example.kiotodocumentos.data.remote.RetrofitClient
import com.example.kiotodocumentos.data.remote.TokenStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** J1 and J2: where the start-up check leads. */
@RunWith(RobolectricTestRunner::class)
class StartTest : AppTestSupport() {
    @Test
    fun savedSessionGoesByRole() {
        signIn(stub.addUser("Ana", "525511112222", "clave123"))
        launch().use { waitFor("Servicios") }
        signInAdmin()
        launch()
        waitFor("Panel de administración")
    }

    @Test
    fun refusedRefreshClearsSessionAndShowsWelcome() {
        // Tokens the stub never issued, so its refresh endpoint answers 401.
        TokenStore.saveSession("caducado", "desconocido")
        launch()
        waitFor("Crear cuenta")
        // The refused refresh must have removed the stored session, not just skipped it.
        assertNull(TokenStore.refreshToken)
    }

    @Test
    fun oldVersionMustUpdate() {
        // One above this build's code makes the app too old for the minimum served by app/version.
        stub.settings.minVersionCode = BuildConfig.VERSION_CODE + 1
        launch()
        waitFor(stub.settings.updateMessage)
        tap("Descargar actualización")
        // Robolectric records the started activity instead of running it, so the download intent
        // can be inspected.
        val intent = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(stub.settings.apkUrl, intent.dataString)
    }

    @Test
    fun unreachableServerOffersRetry() {
        stub.stop()
        launch()
        waitFor("Sin conexión")
        // A new stub on the same port starts with fresh in-memory state and no users.
        stub = StubServer(stub.port).start()
        tap("Reintentar")
        waitFor("Crear cuenta")
    }

    @Test
    fun bannedUserIsBlockedWithTheServersReason() {
        val id = stub.addUser("Beto", "525533334444", "clave123")
        signInAdmin()
        // The ban is applied before the session is saved; the stub then answers that user's
        // authenticated calls with 403 and the suspension text.
        runBlocking { RetrofitClient.apiService.adminUserAction(id, AdminUserActionRequest("ban")) }
        signIn(id)
        launch()
        waitFor("Acceso bloqueado")
        waitFor("Tu cuenta ha sido suspendida por un administrador.")
    }
}
