/*
 * Draws the welcome, login, registration, account recovery and admin-choice screens. Each form
 * keeps its field text in remembered state and passes the typed values to one AuthViewModel call:
 * login, register, verifyOtp, requestPasswordReset or resetPassword. Results come back only as new
 * authState values. AuthStatus shows those values as a spinner, an error or a server message, and
 * OnLoggedIn hands the role of a LoggedIn state to the caller. Registration and recovery switch
 * from the data form to a code form once a state has carried the phone awaiting a code, and they
 * stay in that step while the screen is composed.
 */
package com.example.kiotodocumentos

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.kiotodocumentos.ui.AuthState
import com.example.kiotodocumentos.ui.AuthViewModel
import com.example.kiotodocumentos.ui.FlipGridBackground

/** The phone as the server stores it: dial code and digits, or empty when no digit was typed. */
internal fun fullPhone(country: CountryCode, input: String): String =
    input.filter { it.isDigit() }.let { if (it.isEmpty()) "" else country.dialCode + it }

/**
 * Entry screen for signed-out users; it holds no state and only forwards the two button taps to
 * its callbacks.
 */
@Composable
fun WelcomeScreen(onLogin: () -> Unit, onRegister: () -> Unit) {
    Box(Modifier.fillMaxSize()) {
        // Box stacks its children in order, so the grid background is drawn first and the dimmed
        // column sits on top of it.
        FlipGridBackground()
        // The black layer at 0.55 alpha covers the whole background under the logo, texts and
        // buttons; spacedBy with CenterVertically keeps 16 dp gaps while centring the group as a
        // whole.
        Column(
            Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.55f)).padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(painterResource(R.drawable.kioto_logo), contentDescription = "Kioto", modifier = Modifier.size(96.dp))
            Text("Kioto Documentos", color = Color.White, fontSize = 32.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            Text("Tus documentos oficiales, sin filas.", color = Color.White, textAlign = TextAlign.Center)
            Button(onClick = onLogin, modifier = Modifier.fillMaxWidth()) { Text("Iniciar sesión") }
            OutlinedButton(onClick = onRegister, modifier = Modifier.fillMaxWidth()) {
                Text("Crear cuenta", color = Color.White)
            }
        }
    }
}

/**
 * Shared frame for the auth forms: a title and the caller's fields in one column. verticalScroll
 * comes before padding, so the 24 dp padding scrolls with the content, and forms taller than the
 * screen, such as registration, can be scrolled.
 */
@Composable
private fun AuthForm(title: String, content: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(title, fontSize = 26.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 32.dp))
        content()
    }
}

/** Loading, the error of the last call, or the server's message while a code is awaited. */
@Composable
private fun AuthStatus(state: AuthState) {
    // The else branch covers every other state, LoggedIn included, which shows nothing here
    // because OnLoggedIn routes away on it.
    when (state) {
        AuthState.Loading -> CircularProgressIndicator()
        is AuthState.Error -> Text(state.errorMsg, color = MaterialTheme.colorScheme.error)
        is AuthState.AwaitingOtp -> Text(state.message, color = MaterialTheme.colorScheme.primary)
        is AuthState.AwaitingPasswordReset -> Text(state.message, color = MaterialTheme.colorScheme.primary)
        else -> {}
    }
}

/**
 * Country picker and free text side by side. The text is kept as typed, spaces and symbols
 * included; only fullPhone strips it to digits when a call is made, which lets the login screen
 * reuse this field for emails.
 */
@Composable
private fun PhoneField(country: CountryCode, onCountry: (CountryCode) -> Unit, value: String, onValue: (String) -> Unit, label: String = "Teléfono") {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        CountryCodeField(country, onCountry)
        OutlinedTextField(value, onValue, label = { Text(label) }, singleLine = true, modifier = Modifier.fillMaxWidth())
    }
}

/**
 * Masks the typed text on screen only; the value held in state and sent to the view model is the
 * plain text.
 */
@Composable
private fun PasswordField(value: String, onValue: (String) -> Unit, label: String) {
    OutlinedTextField(
        value, onValue, label = { Text(label) }, singleLine = true,
        visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth()
    )
}

/**
 * Keyed on state, the effect runs once for each new state value rather than on every
 * recomposition, so onLoggedIn gets the role once per LoggedIn; the role may be null, and the
 * caller decides where that leads.
 */
@Composable
private fun OnLoggedIn(state: AuthState, onLoggedIn: (String?) -> Unit) {
    LaunchedEffect(state) { if (state is AuthState.LoggedIn) onLoggedIn(state.role) }
}

/**
 * The result of login arrives as a new authState value, shown by AuthStatus or turned into
 * navigation by OnLoggedIn; the field text lives only in this composable.
 */
@Composable
fun LoginScreen(authViewModel: AuthViewModel, onLoggedIn: (String?) -> Unit, onRegister: () -> Unit, onRecover: () -> Unit) {
    val state by authViewModel.authState.collectAsState()
    // first() throws on an empty list, so COUNTRY_CODES must hold at least one entry; the first
    // entry is the default country on every form here.
    var country by remember { mutableStateOf(COUNTRY_CODES.first()) }
    var login by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    OnLoggedIn(state, onLoggedIn)
    AuthForm("Iniciar sesión") {
        // An entry with "@" is an email and goes as typed; anything else is a phone.
        PhoneField(country, { country = it }, login, { login = it }, "Teléfono o correo")
        PasswordField(password, { password = it }, "Contraseña")
        AuthStatus(state)
        // Worked example: with dial code D and the entry 55 1234-5678, fullPhone sends
        // D5512345678, while an entry containing @ is only trimmed. An entry with no digit and no
        // @ sends an empty login; nothing else is checked before the call.
        Button(
            onClick = { authViewModel.login(if ('@' in login) login.trim() else fullPhone(country, login), password) },
            modifier = Modifier.fillMaxWidth()
        ) { Text("Entrar") }
        TextButton(onClick = onRegister) { Text("¿No tienes cuenta? Regístrate") }
        TextButton(onClick = onRecover) { Text("¿Olvidaste tu contraseña?") }
    }
}

/**
 * Two-step registration: the data form calls register, and once a state has carried AwaitingOtp
 * the same screen swaps to the code form for that phone.
 */
@Composable
fun RegisterScreen(authViewModel: AuthViewModel, onLoggedIn: (String?) -> Unit, onLogin: () -> Unit) {
    val state by authViewModel.authState.collectAsState()
    var country by remember { mutableStateOf(COUNTRY_CODES.first()) }
    var name by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var repeat by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    // Kept apart from the state, so a wrong code (an Error) leaves the code form open.
    var otpPhone by remember { mutableStateOf<String?>(null) }
    // Copies the phone out of an AwaitingOtp state; nothing here sets otpPhone back to null, so
    // the code form stays until the screen leaves composition.
    LaunchedEffect(state) { (state as? AuthState.AwaitingOtp)?.let { otpPhone = it.phone } }
    OnLoggedIn(state, onLoggedIn)
    AuthForm("Crear cuenta") {
        // A local copy lets the delegated state be smart-cast to a non-null String inside the else
        // branch.
        val awaiting = otpPhone
        if (awaiting == null) {
            OutlinedTextField(name, { name = it }, label = { Text("Nombre completo") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            PhoneField(country, { country = it }, phone, { phone = it })
            PasswordField(password, { password = it }, "Contraseña")
            PasswordField(repeat, { repeat = it }, "Repite la contraseña")
            AuthStatus(state)
            // Both passwords go to register unchanged, and the name is only trimmed; this screen
            // does not compare the passwords or check any field.
            Button(
                onClick = { authViewModel.register(name.trim(), fullPhone(country, phone), password, repeat) },
                modifier = Modifier.fillMaxWidth()
            ) { Text("Registrarme") }
            TextButton(onClick = onLogin) { Text("¿Ya tienes cuenta? Inicia sesión") }
        } else {
            // In the code step AuthStatus shows the server's message from AwaitingOtp, or the
            // Error of a wrong code, above the field.
            AuthStatus(state)
            OutlinedTextField(code, { code = it }, label = { Text("Código de verificación") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            // The phone comes from the AwaitingOtp state, not from the fields, so it is the number
            // the server answered for.
            Button(onClick = { authViewModel.verifyOtp(awaiting, code.trim()) }, modifier = Modifier.fillMaxWidth()) {
                Text("Verificar")
            }
        }
    }
}

/**
 * Same two steps as registration: request a code for a phone, then send the code with the new
 * password. resetPhone is set from AwaitingPasswordReset and, like otpPhone, never cleared here.
 */
@Composable
fun RecoverAccountScreen(authViewModel: AuthViewModel, onLoggedIn: (String?) -> Unit, onLogin: () -> Unit) {
    val state by authViewModel.authState.collectAsState()
    var country by remember { mutableStateOf(COUNTRY_CODES.first()) }
    var phone by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var repeat by remember { mutableStateOf("") }
    var resetPhone by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(state) { (state as? AuthState.AwaitingPasswordReset)?.let { resetPhone = it.phone } }
    // If a call made here ends in LoggedIn, the user is routed by role just as after a login.
    OnLoggedIn(state, onLoggedIn)
    AuthForm("Recuperar cuenta") {
        val awaiting = resetPhone
        if (awaiting == null) {
            PhoneField(country, { country = it }, phone, { phone = it })
            AuthStatus(state)
            Button(onClick = { authViewModel.requestPasswordReset(fullPhone(country, phone)) }, modifier = Modifier.fillMaxWidth()) {
                Text("Enviar código")
            }
        } else {
            AuthStatus(state)
            OutlinedTextField(code, { code = it }, label = { Text("Código de verificación") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            PasswordField(password, { password = it }, "Nueva contraseña")
            PasswordField(repeat, { repeat = it }, "Repite la nueva contraseña")
            // resetPassword gets the trimmed code and both passwords unchecked, with the phone
            // echoed in the reset state.
            Button(
                onClick = { authViewModel.resetPassword(awaiting, code.trim(), password, repeat) },
                modifier = Modifier.fillMaxWidth()
            ) { Text("Cambiar contraseña") }
        }
        // Placed outside the if, so the way back to login shows in both steps.
        TextButton(onClick = onLogin) { Text("Volver a iniciar sesión") }
    }
}

/**
 * Admin landing choice; stateless, each button only runs its callback.
 */
@Composable
fun AdminSelectionScreen(onPanel: () -> Unit, onApp: () -> Unit, onLogout: () -> Unit) {
    AuthForm("Bienvenido, administrador") {
        Button(onClick = onPanel, modifier = Modifier.fillMaxWidth()) { Text("Panel de administración") }
        Button(onClick = onApp, modifier = Modifier.fillMaxWidth()) { Text("Entrar a la app") }
        OutlinedButton(onClick = onLogout, modifier = Modifier.fillMaxWidth()) { Text("Cerrar sesión") }
    }
}
