/*
 * Enumerates the sign-in states; the two waiting states keep the phone number so that a later step
 * can reuse it.
 */
package com.example.kiotodocumentos.ui

sealed interface AuthState {
    object Idle : AuthState
    object Loading : AuthState
    data class AwaitingOtp(val phone: String, val message: String) : AuthState
    data class AwaitingPasswordReset(val phone: String, val message: String) : AuthState
    /**
     * role stays null unless a caller sets it.
     */
    data class LoggedIn(val message: String, val role: String? = null) : AuthState
    data class Error(val errorMsg: String) : AuthState
}
