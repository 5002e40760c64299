/*
 * Base class for the UI tests. It starts a new stub server before each test on the port taken from
 * the same system property the app uses, and closes the launched activities and the server after
 * each test. It also provides helpers that sign in, launch, wait for text, tap, type and pump the
 * main looper. Each wait gives up after 10 s.
 */
package com.example.kiotodocumentos

import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.example.kiotodocumentos.data.remote.LoginRequest
import com.example.kiotodocumentos.data.remote.RetrofitClient
import com.example.kiotodocumentos.data.remote.TokenStore
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import stubs.StubServer
import java.net.URI

/** The stand-in server on the port of the app's API URL, fresh for every test, and UI helpers. */
abstract class AppTestSupport {
    /**
     * The empty rule launches nothing itself; tests start the activity with launch().
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    lateinit var stub: StubServer
    lateinit var scenario: ActivityScenario<MainActivity>
    private val launched = mutableListOf<ActivityScenario<MainActivity>>()

    @Before
    fun startStub() {
        // This uses the same property and default as RetrofitClient, so the app's requests reach
        // this server.
        stub = StubServer(URI(System.getProperty("kioto.api.url", "http://127.0.0.1:8080/")).port)
        stub.settings.processingMillis = 0
        stub.start()
    }

    /** Closing the activities ends their compositions, which would otherwise keep Compose busy. */
    @After
    fun stopStub() {
        launched.forEach { it.close() }
        stub.stop()
    }

    /**
     * Each launched scenario is remembered so stopStub can close it; scenario always holds the
     * latest one.
     */
    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { scenario = it; launched += it }

    /** Saves a session for the user, as a past login would have. */
    fun signIn(userId: Int) {
        // The stub returns an access and refresh pair for an existing user id.
        val (access, refresh) = stub.sessionFor(userId)
        TokenStore.saveSession(access, refresh)
    }

    fun signInAdmin() {
        val body = runBlocking {
            RetrofitClient.apiService.login(LoginRequest(stub.settings.adminPhone, stub.settings.adminPassword))
        }.body()!!
        TokenStore.saveSession(body.accessToken!!, body.refreshToken!!)
    }

    /**
     * This polls for up to 10 s for at least one node with the text. On failure it prints the
     * whole semantics tree and rethrows, so the test still fails.
     */
    fun waitFor(text: String, substring: Boolean = false) = try {
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        println("DEBUG TREE:\n" + compose.onAllNodes(androidx.compose.ui.test.isRoot()).printToString(Int.MAX_VALUE))
        throw e
    }

    fun tap(text: String, substring: Boolean = false) {
        waitFor(text, substring)
        val node = compose.onNodeWithText(text, substring)
        // Scrolling is attempted only when a matching node sits inside a scrollable container,
        // because performScrollTo fails on other nodes.
        val inScroll = hasText(text, substring) and hasAnyAncestor(hasScrollAction())
        if (compose.onAllNodes(inScroll).fetchSemanticsNodes().isNotEmpty()) node.performScrollTo()
        // onNodeWithText requires exactly one match, so tap fails when the text appears on more
        // than one node.
        node.performClick()
    }

    fun type(label: String, value: String) {
        waitFor(label)
        // performTextInput appends to any existing text; the test classes use
        // performTextReplacement when a field must be overwritten.
        compose.onNodeWithText(label).performTextInput(value)
    }

    /** Runs the main looper until the condition holds, for code that is not on screen. */
    fun until(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // Every 10 ms the main looper is idled until the condition holds. After 10 s the check
        // throws IllegalStateException "timed out".
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
