/*
 * Keeps account details, recharge history, a status message, the OTP step and WhatsApp auto-send
 * settings in private mutable flows, and exposes them as read-only StateFlows, all fed by calls on
 * RetrofitClient.apiService inside viewModelScope. On creation it loads data once, reads the
 * auto-send settings and starts a loop that re-fetches account and history every five seconds
 * until the scope is cancelled. Changing email or password takes two calls in order: requestUpdate
 * turns otpRequested on, then confirmUpdate with the received code turns it off and reloads data.
 * Every action reports through message, which the UI resets with clearMessage.
 */
package com.example.kiotodocumentos

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.kiotodocumentos.data.model.RechargeRequestItem
import com.example.kiotodocumentos.data.remote.AccountInfoResponse
import com.example.kiotodocumentos.data.remote.ConfirmUpdateAccount
import com.example.kiotodocumentos.data.remote.RequestUpdateAccount
import com.example.kiotodocumentos.data.remote.RetrofitClient
import com.example.kiotodocumentos.data.remote.WhatsAppAutoSendRequest
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AccountViewModel : ViewModel() {
    private val api = RetrofitClient.apiService

    private val _accountInfo = MutableStateFlow<AccountInfoResponse?>(null)
    val accountInfo: StateFlow<AccountInfoResponse?> = _accountInfo.asStateFlow()

    private val _rechargeHistory = MutableStateFlow<List<RechargeRequestItem>>(emptyList())
    val rechargeHistory: StateFlow<List<RechargeRequestItem>> = _rechargeHistory.asStateFlow()

    /**
     * Null means nothing to show; each action overwrites it, so only the latest text survives
     * until clearMessage.
     */
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    /**
     * True only between a successful requestUpdate and a successful confirmUpdate.
     */
    private val _otpRequested = MutableStateFlow(false)
    val otpRequested: StateFlow<Boolean> = _otpRequested.asStateFlow()

    // ── Envío automático por WhatsApp ──────────────────────
    private val _autoSendEnabled = MutableStateFlow(false)
    val autoSendEnabled: StateFlow<Boolean> = _autoSendEnabled.asStateFlow()

    private val _autoSendNumber = MutableStateFlow("")
    val autoSendNumber: StateFlow<String> = _autoSendNumber.asStateFlow()

    /**
     * loadData and startPolling both fetch at once, so account and history are requested twice at
     * startup in separate coroutines; whichever response is written last wins.
     */
    init {
        loadData()
        loadAutoSendPrefs()
        startPolling()
    }

    fun loadAutoSendPrefs() {
        viewModelScope.launch {
            try {
                val resp = api.getWhatsAppAutoSend()
                if (resp.isSuccessful) {
                    resp.body()?.let {
                        _autoSendEnabled.value = it.enabled
                        // A null number becomes an empty string so the flow never holds null.
                        _autoSendNumber.value = it.whatsappNumber ?: ""
                    }
                }
            } catch (_: Exception) {
                // Silencioso: si falla, mantiene valores por defecto
            }
        }
    }

    /**
     * A blank number is sent as null through takeIf.
     */
    fun setAutoSend(enabled: Boolean, whatsappNumber: String) {
        viewModelScope.launch {
            try {
                val resp = api.setWhatsAppAutoSend(
                    WhatsAppAutoSendRequest(
                        enabled = enabled,
                        whatsappNumber = whatsappNumber.takeIf { it.isNotBlank() }
                    )
                )
                // The flows take the server's reply, not the arguments; if the body is null they
                // keep old values while the message still reports success.
                if (resp.isSuccessful) {
                    resp.body()?.let {
                        _autoSendEnabled.value = it.enabled
                        _autoSendNumber.value = it.whatsappNumber ?: ""
                    }
                    // The text follows the requested enabled value, not the one the server
                    // returned.
                    _message.value = if (enabled)
                        "Envío automático activado"
                    else
                        "Envío automático desactivado"
                } else {
                    _message.value = "No se pudo guardar (¿falta el número?)"
                }
            } catch (e: Exception) {
                _message.value = "Error de red"
            }
        }
    }

    private fun startPolling() {
        viewModelScope.launch {
            // Runs until viewModelScope is cancelled; delay is the suspension point where
            // cancellation stops it.
            while (true) {
                try {
                    val accResp = api.getMyAccount()
                    if (accResp.isSuccessful) {
                        // A successful response with an empty body sets accountInfo back to null.
                        _accountInfo.value = accResp.body()
                    }

                    // An exception from getMyAccount skips this call for this round; an
                    // unsuccessful response does not.
                    val histResp = api.getRechargeHistory()
                    if (histResp.isSuccessful) {
                        // A null body or null data yields an empty list.
                        _rechargeHistory.value = histResp.body()?.data.orEmpty()
                    }
                } catch (e: Exception) {
                    // Error silencioso en el polling
                }
                delay(5000) // 5 segundos
            }
        }
    }

    /**
     * Same two fetches as the polling loop, but a thrown exception is shown in message with its
     * text.
     */
    fun loadData() {
        viewModelScope.launch {
            try {
                val accResp = api.getMyAccount()
                if (accResp.isSuccessful) {
                    _accountInfo.value = accResp.body()
                }

                val histResp = api.getRechargeHistory()
                if (histResp.isSuccessful) {
                    _rechargeHistory.value = histResp.body()?.data.orEmpty()
                }
            } catch (e: Exception) {
                _message.value = "Error de red: ${e.message}"
            }
        }
    }

    fun requestUpdate(newEmail: String?, newPassword: String?) {
        viewModelScope.launch {
            try {
                val req = RequestUpdateAccount(newEmail, newPassword)
                val resp = api.requestAccountUpdate(req)
                // Needs both an HTTP success and success == true in the body; a 200 reply with
                // success false goes to the else branch and shows the server's message.
                if (resp.isSuccessful && (resp.body()?.success == true)) {
                    _otpRequested.value = true
                    _message.value = "Código OTP enviado por WhatsApp"
                } else {
                    // On an HTTP error body() is null, so the fixed text is used.
                    _message.value = resp.body()?.message ?: "Error solicitando actualización"
                }
            } catch (e: Exception) {
                _message.value = "Error de red"
            }
        }
    }

    fun confirmUpdate(code: String, newEmail: String?, newPassword: String?) {
        viewModelScope.launch {
            try {
                val req = ConfirmUpdateAccount(code, newEmail, newPassword)
                val resp = api.confirmAccountUpdate(req)
                if (resp.isSuccessful && (resp.body()?.success == true)) {
                    _otpRequested.value = false
                    _message.value = "Datos actualizados exitosamente"
                    // Reloads so accountInfo shows the new data without waiting up to five seconds
                    // for the next poll.
                    loadData()
                } else {
                    _message.value = resp.body()?.message ?: "Código incorrecto"
                }
            } catch (e: Exception) {
                _message.value = "Error de red"
            }
        }
    }

    fun clearMessage() {
        _message.value = null
    }
}
