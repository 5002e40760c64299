/*
 * Robolectric UI tests of the admin panel against the stub server. customer() seeds a user through
 * the API with that user's own session. openPanel then replaces that session with the admin's and
 * navigates to a tab. The tests check the text that appears after each action, and one test also
 * checks the stub's stored settings.
 */
package com.example.kiotodocumentos

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.example.kiotodocumentos.data.model.GenerateConceptRequest
import com.example.kiotodocumentos.data.model.OrderRequest
import com.example.kiotodocumentos.data.remote.AdminUserActionRequest
import com.example.kiotodocumentos.data.remote.RetrofitClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J13 to J18: the admin panel, reached from the admin's selection screen. */
@RunWith(RobolectricTestRunner::class)
class AdminTest : AppTestSupport() {
    /** A user with one finished order and one pending recharge of $500. */
    private fun customer(): Int = stub.addUser("Beto", "525500001111", "clave123", 200.0, "beto@example.com").also {
        // The session must be saved first, because the API client adds the current token to each
        // request. That makes the order and the recharge concept belong to this user.
        signIn(it)
        runBlocking {
            // The later +100 and -100 steps expect 250.0 and then 150.0, so this order leaves
            // 150.0 of the starting 200.0.
            RetrofitClient.apiService.createOrder(OrderRequest("curp-certificada", "GODE561231HDFRRN09"))
            RetrofitClient.apiService.generateConcept(GenerateConceptRequest(500.0))
        }
    }

    /**
     * This signs in as the admin, which overwrites any customer session. Seeding through
     * customer() must therefore happen before this is called.
     */
    private fun openPanel(tab: String? = null) {
        signInAdmin()
        launch()
        tap("Panel de administración")
        tab?.let { tap(it) }
    }

    private fun replace(label: String, value: String) {
        waitFor(label)
        compose.onNodeWithText(label).performTextReplacement(value)
    }

    /** The detail's own back button, below the top bar's. */
    private fun backToInfo() {
        val buttons = compose.onAllNodesWithContentDescription("Volver")
        // This picks the "Volver" node whose bounds start lowest on screen. With the top bar's at
        // y 0 and the detail's at 300, it clicks the one at 300.
        buttons[buttons.fetchSemanticsNodes().indices.maxBy { buttons[it].fetchSemanticsNode().boundsInRoot.top }].performClick()
    }

    @Test
    fun usersAreOpenedAndActedOn() {
        customer()
        openPanel()
        tap("Administrador")
        tap("Beto")
        waitFor("Estado: Activo")
        compose.onAllNodesWithText("Banear")[0].performClick()
        waitFor("Estado: BANEADO")
        compose.onAllNodesWithText("Desbanear")[0].performClick()
        waitFor("Estado: Activo")
        tap("Mutear")
        waitFor("Desmutear")
        tap("+100")
        waitFor("Créditos: $250.0")
        tap("-100")
        waitFor("Créditos: $150.0")
        tap("Ver Historial Pedidos")
        waitFor("CURP certificada")
        backToInfo()
        tap("Historial Créditos")
        waitFor("$500.0  Pendiente")
        backToInfo()
        tap("Eliminar Usuario")
        // This waits up to 10 s until no node shows the deleted user's name, then checks that the
        // panel is back on its list view.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Beto").fetchSemanticsNodes().isEmpty() }
        waitFor("Administrador")
    }

    @Test
    fun aUserWhoseDetailFailsShowsNoneOfTheLastUsersLists() {
        // The first user gets orders and a recharge, while the second is deleted below before its
        // detail is requested.
        val beto = customer()
        val gone = stub.addUser("Dana", "525533334444", "clave123")
        signInAdmin()
        runBlocking { RetrofitClient.apiService.adminUserAction(gone, AdminUserActionRequest("delete")) }
        // The view model is driven without any screen, so until() runs the main looper for its
        // results.
        val admin = AdminViewModel()
        admin.loadUserDetail(beto)
        // The first load must finish with non-empty lists, so the next check proves they were
        // cleared rather than never filled.
        until { admin.userOrders.value.isNotEmpty() && admin.userRecharges.value.isNotEmpty() }
        admin.loadUserDetail(gone)
        until { admin.userRecharges.value.isEmpty() }
        // A failed detail load must leave both lists empty, not showing the previous user's
        // orders.
        assertEquals(emptyList<Any>(), admin.userOrders.value)
    }

    @Test
    fun quickCreditsAnswerWithAMessage() {
        stub.addUser("Caro", "525522223333", "clave123")
        openPanel("Créditos")
        replace("Usuario o correo", "525522223333")
        replace("Cantidad", "75")
        tap("Aplicar")
        waitFor("Se asignaron", substring = true)
    }

    @Test
    fun allOrdersAreListed() {
        customer()
        openPanel("Pedidos")
        waitFor("CURP: GODE561231HDFRRN09")
    }

    @Test
    fun allRechargesAreListed() {
        customer()
        openPanel("Recargas")
        waitFor("beto@example.com")
        waitFor("$500.0  Pendiente")
    }

    @Test
    fun aPriceIsEditedAndListed() {
        openPanel("Precios")
        waitFor("Identidad")
        compose.onAllNodesWithText("Editar")[0].performClick()
        replace("Nuevo Costo (Costo al Cliente)", "199.5")
        tap("Guardar")
        // The typed 199.5 is listed with two decimals as 199.50.
        waitFor("Costo Admin: $199.50")
    }

    @Test
    fun settingsAreSavedWithTheirFallbacks() {
        stub.settings.minRechargeAmount = 150.0
        openPanel("Ajustes")
        replace("Banco", "Banorte")
        // A non-numeric minimum makes the saved value 300.0 rather than keeping the earlier 150.0,
        // while the bank name is still saved.
        replace("Monto mínimo ($)", "mucho")
        tap("Guardar cambios")
        waitFor("Configuración actualizada")
        assertEquals("Banorte", stub.settings.bankName)
        assertEquals(300.0, stub.settings.minRechargeAmount, 0.0)
    }
}
