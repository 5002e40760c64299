/*
 * Routes the whole app. NavigationApp keeps the current Screen in composition state and maps each
 * one to its composable. Every move goes through go, so each screen change first resets the auth
 * view model. SplashScreen runs startScreen once. That check maps a network failure to
 * NoConnection and a 403 to a block screen, requires an update when the installed code is below
 * the server's minimum, and otherwise restores a saved session and routes by role through homeFor.
 */
package com.example.kiotodocumentos

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.kiotodocumentos.data.model.RechargeStatusResponse
import com.example.kiotodocumentos.data.remote.RetrofitClient
import com.example.kiotodocumentos.ui.AuthViewModel
import com.google.gson.Gson

/**
 * Holds the current Screen, starting at Splash, and shows it. Moving between screens clears the
 * auth state, so a message from one form does not show on the next.
 */
@Composable
fun NavigationApp(authViewModel: AuthViewModel = viewModel()) {
    // Splash is both the start and the target of the NoConnection retry, so the start-up check
    // runs again from there.
    var screen by remember { mutableStateOf<Screen>(Screen.Splash) }
    val go: (Screen) -> Unit = { authViewModel.resetState(); screen = it }
    // Passed to each form screen as onLoggedIn; homeFor turns the role into AdminSelection or
    // Order.
    val routeByRole: (String?) -> Unit = { go(homeFor(it)) }
    // The view model logs out before the screen changes, and go then resets its state as well.
    val logout = { authViewModel.logout(); go(Screen.Welcome) }

    // Bound to a local so the data-carrying screens can read their fields after the is check.
    when (val current = screen) {
        Screen.Splash -> SplashScreen(authViewModel, go)
        Screen.Welcome -> WelcomeScreen(onLogin = { go(Screen.Login) }, onRegister = { go(Screen.Register) })
        Screen.Login -> LoginScreen(
            authViewModel,
            onLoggedIn = routeByRole,
            onRegister = { go(Screen.Register) },
            onRecover = { go(Screen.RecoverAccount) }
        )
        Screen.Register -> RegisterScreen(authViewModel, onLoggedIn = routeByRole, onLogin = { go(Screen.Login) })
        Screen.RecoverAccount -> RecoverAccountScreen(authViewModel, onLoggedIn = routeByRole, onLogin = { go(Screen.Login) })
        Screen.AdminSelection -> AdminSelectionScreen(
            onPanel = { go(Screen.AdminPanel) },
            onApp = { go(Screen.Order) },
            onLogout = logout
        )
        // The panel's back action leads to the admin choice, not into the app.
        Screen.AdminPanel -> AdminDashboardScreen(onBackToApp = { go(Screen.AdminSelection) })
        Screen.Order -> MainDashboard(onLogout = logout)
        is Screen.UpdateRequired -> UpdateRequiredScreen(current.message, current.apkUrl)
        is Screen.SecurityBlocked -> SystemMessage("Acceso bloqueado", current.reason)
        Screen.NoConnection -> SystemMessage("Sin conexión", "No pudimos conectar con el servidor.") {
            Button(onClick = { go(Screen.Splash) }) { Text("Reintentar") }
        }
    }
}

/**
 * The start-up check: the app version first, then the saved session.
 */
internal suspend fun startScreen(authViewModel: AuthViewModel): Screen {
    // Any exception from the call ends the check at NoConnection.
    val response = try {
        RetrofitClient.apiService.getAppVersion()
    } catch (e: Exception) {
        return Screen.NoConnection
    }
    // A 403 blocks the app before the version or the session is looked at. The error body is read
    // as a RechargeStatusResponse only for its message; if parsing throws or yields no message,
    // the raw body text is shown instead.
    if (response.code() == 403) {
        val body = response.errorBody()?.string().orEmpty()
        val reason = runCatching { Gson().fromJson(body, RechargeStatusResponse::class.java).message }.getOrNull()
        return Screen.SecurityBlocked(reason ?: body)
    }
    // Retrofit gives no body for other failed responses, so the version check is skipped and
    // start-up goes on to the session.
    val version = response.body()
    // Example: with VERSION_CODE 5 and a minimum of 7 the update screen shows; an equal or higher
    // code goes on.
    if (version != null && BuildConfig.VERSION_CODE < version.minVersionCode) {
        return Screen.UpdateRequired(version.updateMessage, version.apkUrl)
    }
    // A restored session's role goes through homeFor; a null result means no session and leads to
    // Welcome.
    return authViewModel.tryRestoreSession()?.let(::homeFor) ?: Screen.Welcome
}

/** Where a signed-in user lands: an admin chooses first, anyone else goes into the app. */
private fun homeFor(role: String?): Screen = if (role == "admin") Screen.AdminSelection else Screen.Order

/**
 * LaunchedEffect(Unit) runs the check once each time the splash enters composition; the result
 * goes to onResult, which is go, so the auth state is reset too.
 */
@Composable
private fun SplashScreen(authViewModel: AuthViewModel, onResult: (Screen) -> Unit) {
    LaunchedEffect(Unit) { onResult(startScreen(authViewModel)) }
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(painterResource(R.drawable.kioto_logo), contentDescription = "Kioto", modifier = Modifier.size(120.dp))
        Text("Kioto Documentos", fontSize = 28.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(16.dp))
        CircularProgressIndicator()
    }
}

/**
 * The button hands apkUrl to the platform's URI handler; this screen offers no way back.
 */
@Composable
private fun UpdateRequiredScreen(message: String, apkUrl: String) {
    val uriHandler = LocalUriHandler.current
    SystemMessage("Actualización requerida", message) {
        Button(onClick = { uriHandler.openUri(apkUrl) }) { Text("Descargar actualización") }
    }
}

/**
 * Shared centred message layout; action defaults to an empty slot, so screens without a button
 * pass none.
 */
@Composable
private fun SystemMessage(title: String, text: String, action: @Composable () -> Unit = {}) {
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text(text, textAlign = TextAlign.Center)
        action()
    }
}
