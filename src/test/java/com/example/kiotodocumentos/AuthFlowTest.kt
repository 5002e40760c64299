/*
 * UI tests of sign-in, registration, account recovery and the admin's start choice, each against
 * the stub server. One-time codes are read back from the stub with otpFor, and the stored session
 * is checked through TokenStore.
 */
package com.example.kiotodocumentos

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.example.kiotodocumentos.data.remote.TokenStore
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J3 to J6 and J12: welcome, login, register, recovery and the admin's choice. */
@RunWith(RobolectricTestRunner::class)
class AuthFlowTest : AppTestSupport() {
    /**
     * Unlike the base helpers, this does not wait, so it is only used on fields already on screen.
     */
    private fun replace(label: String, value: String) = compose.onNodeWithText(label).performTextReplacement(value)

    @Test
    fun loginByPhoneShowsErrorsThenEntersTheApp() {
        stub.addUser("Ana López", "525512345678", "secreta1")
        launch()
        tap("Iniciar sesión")
        // Tapping with empty fields must show the validation message without a successful login.
        tap("Entrar")
        waitFor("Por favor complete todos los campos")
        // The number is typed with spaces and no country code, yet it must match the user stored
        // with the full number.
        type("Teléfono o correo", "55 1234 5678")
        type("Contraseña", "mala")
        tap("Entrar")
        waitFor("Usuario o contraseña incorrectos")
        replace("Contraseña", "secreta1")
        tap("Entrar")
        waitFor("Servicios")
        assertNotNull(TokenStore.refreshToken)
    }

    @Test
    fun registerWithAnotherDialCodeThenVerifyTheCode() {
        launch()
        tap("Crear cuenta")
        type("Nombre completo", "Luis Pérez")
        // The dial-code picker starts on the Mexican code; choosing another country changes the
        // prefix added to the number.
        tap("🇲🇽 +52")
        type("Buscar país", "Colombia")
        tap("Colombia (+57)")
        type("Teléfono", "3001234567")
        type("Contraseña", "clave123")
        type("Repite la contraseña", "otra")
        tap("Registrarme")
        waitFor("Las contraseñas no coinciden")
        replace("Repite la contraseña", "clave123")
        tap("Registrarme")
        waitFor("Te enviamos un código por WhatsApp")
        // "0" serves as a wrong code so the error shows before the real one is entered.
        type("Código de verificación", "0")
        tap("Verificar")
        waitFor("Código incorrecto")
        // With the Colombian code chosen, the stub holds the code under 57 followed by the typed
        // digits.
        replace("Código de verificación", stub.otpFor("573001234567")!!)
        tap("Verificar")
        waitFor("Servicios")
    }

    @Test
    fun recoverAccountWithACodeAndANewPassword() {
        stub.addUser("Eva", "525587654321", "vieja123")
        launch()
        tap("Iniciar sesión")
        tap("¿Olvidaste tu contraseña?")
        type("Teléfono", "5587654321")
        tap("Enviar código")
        waitFor("Cambiar contraseña")
        type("Código de verificación", stub.otpFor("525587654321")!!)
        type("Nueva contraseña", "nueva123")
        type("Repite la nueva contraseña", "nueva123")
        tap("Cambiar contraseña")
        waitFor("Servicios")
    }

    @Test
    fun adminChoosesThePanelTheAppOrLogout() {
        // use closes this first activity before the second launch below.
        launch().use {
            tap("Iniciar sesión")
            // The admin's stored number includes 52, so the local part is typed as a user would.
            type("Teléfono o correo", stub.settings.adminPhone.removePrefix("52"))
            type("Contraseña", stub.settings.adminPassword)
            tap("Entrar")
            tap("Panel de administración")
            waitFor("Panel de Administración")
            compose.onAllNodesWithContentDescription("Volver")[0].performClick()
            tap("Cerrar sesión")
            waitFor("Crear cuenta")
            // Logging out must also clear the refresh token, not only the screen.
            assertNull(TokenStore.refreshToken)
        }
        // With an admin session already saved, the app starts on the choice screen instead of the
        // login.
        signInAdmin()
        launch()
        tap("Entrar a la app")
        waitFor("Servicios")
    }
}
