/*
 * Checks, against the in-memory StubServer, that the token store alone decides whether requests
 * carry a Bearer token. It also checks that restoring a session survives an unreachable server.
 * Finally it checks that the order, history and recharge view models turn HTTP refusals, network
 * failures and bodiless replies into Error states. View-model results are polled with until rather
 * than read at once.
 */
package com.example.kiotodocumentos

import com.example.kiotodocumentos.data.model.GenerateConceptRequest
import com.example.kiotodocumentos.data.remote.RetrofitClient
import com.example.kiotodocumentos.data.remote.TokenStore
import com.example.kiotodocumentos.ui.AuthViewModel
import com.example.kiotodocumentos.ui.ConceptState
import com.example.kiotodocumentos.ui.OrderHistoryUiState
import com.example.kiotodocumentos.ui.OrderHistoryViewModel
import com.example.kiotodocumentos.ui.OrderUiState
import com.example.kiotodocumentos.ui.OrderViewModel
import com.example.kiotodocumentos.ui.RechargeViewModel
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress

/** The session store, the Bearer header and the error paths of the view models. */
@RunWith(RobolectricTestRunner::class)
class DataLayerTest : AppTestSupport() {
    /**
     * A new view model is built on each call, so the settled state reflects whichever server is
     * listening at that moment, which the tests rely on after stopping or replacing the stub.
     */
    private fun historyState(): OrderHistoryUiState =
        OrderHistoryViewModel().uiState.let { state -> until { state.value != OrderHistoryUiState.Loading }; state.value }

    @Test
    fun bearerHeaderGoesOnlyWithASavedSession() {
        val api = RetrofitClient.apiService
        // No session is stored yet, so the stub's access check rejects the account call with 401.
        assertEquals(401, runBlocking { api.getMyAccount() }.code())
        signIn(stub.addUser("Ana", "525511112222", "clave123"))
        // The same apiService instance now sends the saved token, so the header is read per
        // request rather than fixed when the client was built.
        assertEquals("Ana", runBlocking { api.getMyAccount() }.body()!!.name)
        TokenStore.clear()
        assertNull(TokenStore.accessToken)
        assertNull(TokenStore.refreshToken)
        // After clear both tokens are gone and the same call is refused again.
        assertEquals(401, runBlocking { api.getMyAccount() }.code())
    }

    @Test
    fun restoreKeepsTheSessionWhenTheServerIsUnreachable() {
        val id = stub.addUser("Ana", "525511112222", "clave123")
        signIn(id)
        assertEquals("user", runBlocking { AuthViewModel().tryRestoreSession() })
        stub.stop()
        // With the server down, restore gives null but keeps the refresh token: a network failure
        // is not treated like the refused refresh in StartTest, which clears the session.
        assertNull(runBlocking { AuthViewModel().tryRestoreSession() })
        assertTrue(TokenStore.refreshToken != null)
    }

    @Test
    fun viewModelsReportRefusalsAndNetworkFailures() {
        // Nobody is signed in, so the history load is refused.
        assertEquals(OrderHistoryUiState.Error("Error: 401"), historyState())
        val orders = OrderViewModel()
        orders.createOrder("acta-nacimiento", "X")
        until { orders.uiState.value is OrderUiState.Error }
        // Only the prefix is checked; the stub rejects before reading the placeholder CURP.
        assertTrue((orders.uiState.value as OrderUiState.Error).errorMsg.startsWith("Error: 401"))
        signIn(stub.addUser("Ana", "525511112222", "clave123"))
        val recharge = RechargeViewModel()
        // 1.0 is below the stub's default minimum of 300.0, whose refusal text formats it with two
        // decimals as $300.00 and is passed through unchanged.
        recharge.generateConcept(1.0)
        until { recharge.conceptState.value is ConceptState.Error }
        assertEquals("El monto mínimo es $300.00", (recharge.conceptState.value as ConceptState.Error).msg)
        stub.stop()
        // Only the Error type is checked for a network failure.
        assertTrue(historyState() is OrderHistoryUiState.Error)
    }

    @Test
    fun aReplyWithoutBodyIsAnError() {
        stub.stop()
        val empty = HttpServer.create(InetSocketAddress("127.0.0.1", stub.port), 0)
        // Answers every path with 204 and length -1, so the reply has no body at all.
        empty.createContext("/") { it.sendResponseHeaders(204, -1); it.close() }
        empty.start()
        try {
            assertEquals(OrderHistoryUiState.Error("Error: 204"), historyState())
        } finally {
            // Stopping in finally frees the port even if the assertion fails.
            empty.stop(0)
        }
    }
}
