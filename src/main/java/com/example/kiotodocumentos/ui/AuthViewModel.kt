/*
 * Runs the sign-in, sign-up, OTP and password-reset screens by sending user input to
 * RetrofitClient.apiService and publishing each result as an AuthState. Each action method first
 * checks its fields locally and sets Error without any network call if a check fails. Otherwise it
 * launches a coroutine in viewModelScope, sets Loading, and maps the response to LoggedIn,
 * AwaitingOtp, AwaitingPasswordReset or Error. Successful login, OTP verification and password
 * reset store both tokens in TokenStore. At startup, tryRestoreSession reads the stored refresh
 * token to get a new access token. The phone carried by AwaitingOtp and AwaitingPasswordReset is
 * the one that verifyOtp and resetPassword take next.
 */
package com.example.kiotodocumentos.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.kiotodocumentos.data.remote.ForgotPasswordRequest
import com.example.kiotodocumentos.data.remote.LoginRequest
import com.example.kiotodocumentos.data.remote.RefreshRequest
import com.example.kiotodocumentos.data.remote.RegisterRequest
import com.example.kiotodocumentos.data.remote.ResetPasswordRequest
import com.example.kiotodocumentos.data.remote.RetrofitClient
import com.example.kiotodocumentos.data.remote.TokenStore
import com.example.kiotodocumentos.data.remote.VerifyOtpRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AuthViewModel : ViewModel() {
    /**
     * This is the only writable state, and only this class assigns it; observers get the read-only
     * authState view.
     */
    private val _authState = MutableStateFlow<AuthState>(AuthState.Idle)
    val authState: StateFlow<AuthState> = _authState.asStateFlow()

    fun login(loginInput: String, pass: String) {
        // isBlank also rejects whitespace-only input, so a password of "  " never reaches the
        // server.
        if (loginInput.isBlank() || pass.isBlank()) {
            _authState.value = AuthState.Error("Por favor complete todos los campos")
            return
        }
        viewModelScope.launch {
            // Loading is set inside the coroutine, so nothing stops a second call from launching
            // another request while one is running; whichever request finishes last sets the final
            // state.
            _authState.value = AuthState.Loading
            try {
                val r = RetrofitClient.apiService.login(
                    LoginRequest(loginInput, pass)
                )
                val body = r.body()
                // Failure is checked at two levels: a non-2xx status or a missing body gives a
                // message built from the HTTP code, while a 2xx body can still report
                // success=false.
                if (r.isSuccessful && body != null) {
                    val access = body.accessToken
                    val refresh = body.refreshToken
                    // A session is saved only when both tokens are present; a success response
                    // missing either one falls through to Error with the server's message.
                    if (body.success && access != null && refresh != null) {
                        TokenStore.saveSession(access, refresh)
                        _authState.value = AuthState.LoggedIn(body.message, body.role)
                    } else {
                        _authState.value = AuthState.Error(body.message)
                    }
                } else {
                    _authState.value = AuthState.Error("Error de autenticación: ${r.code()}")
                }
            } catch (e: Exception) {
                // If the exception has no localized message, the generic network text is used
                // instead.
                _authState.value = AuthState.Error(e.localizedMessage ?: "Error de red")
            }
        }
    }

    /**
     * Registro con nombre, teléfono y contraseña; si el backend lo acepta,
     * queda a la espera del código OTP.
     */
    fun register(name: String, phone: String, pass: String, repeatPass: String) {
        if (name.isBlank() || phone.isBlank() || pass.isBlank() || repeatPass.isBlank()) {
            _authState.value = AuthState.Error("Por favor complete todos los campos")
            return
        }
        if (pass != repeatPass) {
            _authState.value = AuthState.Error("Las contraseñas no coinciden")
            return
        }
        viewModelScope.launch {
            _authState.value = AuthState.Loading
            try {
                // After the equality check, pass is sent in both password fields, so the
                // repeatPass value itself is never sent.
                val r = RetrofitClient.apiService.register(
                    RegisterRequest(name, phone, pass, pass)
                )
                val body = r.body()
                if (!r.isSuccessful || body == null) {
                    _authState.value = AuthState.Error("Error de registro: ${r.code()}")
                    // return@launch leaves only this coroutine, so the rest of the success
                    // handling is skipped.
                    return@launch
                }
                if (body.success) {
                    // If the response has no phone, the phone the user typed is used; verifyOtp
                    // later needs this value.
                    _authState.value = AuthState.AwaitingOtp(
                        body.phone ?: phone,
                        body.message,
                    )
                } else {
                    _authState.value = AuthState.Error(body.message)
                }
            } catch (e: Exception) {
                _authState.value = AuthState.Error(e.localizedMessage ?: "Error de red")
            }
        }
    }

    fun verifyOtp(phone: String, code: String) {
        // Only the code is checked here; phone is passed on as received, normally from
        // AwaitingOtp.
        if (code.isBlank()) {
            _authState.value = AuthState.Error("Ingresa el código que te enviamos")
            return
        }
        viewModelScope.launch {
            _authState.value = AuthState.Loading
            try {
                val r = RetrofitClient.apiService.verifyOtp(VerifyOtpRequest(phone, code))
                val body = r.body()
                if (r.isSuccessful && body != null) {
                    val access = body.accessToken
                    val refresh = body.refreshToken
                    if (body.success && access != null && refresh != null) {
                        TokenStore.saveSession(access, refresh)
                        _authState.value = AuthState.LoggedIn(body.message, body.role)
                    } else {
                        _authState.value = AuthState.Error(body.message)
                    }
                } else {
                    _authState.value = AuthState.Error("Error verificando código: ${r.code()}")
                }
            } catch (e: Exception) {
                _authState.value = AuthState.Error(e.localizedMessage ?: "Error de red")
            }
        }
    }

    fun requestPasswordReset(phone: String) {
        if (phone.isBlank()) {
            _authState.value = AuthState.Error("Ingresa tu teléfono")
            return
        }
        viewModelScope.launch {
            _authState.value = AuthState.Loading
            try {
                val r = RetrofitClient.apiService.forgotPassword(ForgotPasswordRequest(phone))
                val body = r.body()
                if (r.isSuccessful && body != null) {
                    if (body.success) {
                        // The phone from the input is kept in the state, not one from the
                        // response, so resetPassword receives exactly what the user typed.
                        _authState.value = AuthState.AwaitingPasswordReset(phone, body.message)
                    } else {
                        _authState.value = AuthState.Error(body.message)
                    }
                } else {
                    _authState.value = AuthState.Error("Error: ${r.code()}")
                }
            } catch (e: Exception) {
                _authState.value = AuthState.Error(e.localizedMessage ?: "Error de red")
            }
        }
    }

    fun resetPassword(phone: String, code: String, newPassword: String, repeatPassword: String) {
        // phone is not validated here; it is expected to come from AwaitingPasswordReset.
        if (code.isBlank() || newPassword.isBlank() || repeatPassword.isBlank()) {
            _authState.value = AuthState.Error("Completa todos los campos")
            return
        }
        if (newPassword != repeatPassword) {
            _authState.value = AuthState.Error("Las contraseñas no coinciden")
            return
        }
        viewModelScope.launch {
            _authState.value = AuthState.Loading
            try {
                val r = RetrofitClient.apiService.resetPassword(
                    ResetPasswordRequest(phone, code, newPassword, repeatPassword)
                )
                val body = r.body()
                if (r.isSuccessful && body != null) {
                    val access = body.accessToken
                    val refresh = body.refreshToken
                    if (body.success && access != null && refresh != null) {
                        TokenStore.saveSession(access, refresh)
                        _authState.value = AuthState.LoggedIn(body.message, body.role)
                    } else {
                        _authState.value = AuthState.Error(body.message)
                    }
                } else {
                    _authState.value = AuthState.Error("Error: ${r.code()}")
                }
            } catch (e: Exception) {
                _authState.value = AuthState.Error(e.localizedMessage ?: "Error de red")
            }
        }
    }

    /**
     * Restaura sesión al arranque pidiendo un nuevo access token con el
     * refresh token guardado. Devuelve el role si la sesión es válida, o
     * null si hay que volver a login.
     */
    suspend fun tryRestoreSession(): String? {
        // Without a stored refresh token there is no session to restore, so null is returned with
        // no network call.
        val refresh = TokenStore.refreshToken ?: return null
        return try {
            // authState is not touched here; the caller gets the role or null directly.
            val r = RetrofitClient.apiService.refreshToken(RefreshRequest(refresh))
            val body = r.body()
            if (r.isSuccessful && body != null) {
                // Only the access token is replaced and the stored refresh token stays as it is; a
                // missing role defaults to "user".
                TokenStore.setAccessToken(body.accessToken)
                body.role ?: "user"
            } else {
                // A rejected refresh clears both tokens, so the next start goes straight to login.
                TokenStore.clear()
                null
            }
        } catch (_: Exception) {
            // A thrown exception returns null but keeps the stored tokens, so a later start can
            // try the refresh again.
            null
        }
    }

    fun logout() {
        // The tokens are cleared locally only; the server is not called.
        TokenStore.clear()
        _authState.value = AuthState.Idle
    }

    fun resetState() {
        // Unlike logout, this keeps the stored tokens and only returns the UI to Idle, for example
        // after an error has been shown.
        _authState.value = AuthState.Idle
    }
}
