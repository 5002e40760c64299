/*
 * Drives a recharge screen by calling the remote API and publishing each result into its own
 * StateFlow. Recharge info loads at construction, and history is polled every five seconds for as
 * long as the ViewModel lives. generateConcept returns a requestId, which callers then pass to
 * uploadPhoto or cancelRecharge. Those two calls share actionState, so whichever finishes last
 * sets its value. Results stay in place until resetAction or resetConcept is called.
 */
package com.example.kiotodocumentos.ui

import android.content.ContentResolver
import android.net.Uri

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.example.kiotodocumentos.data.model.GenerateConceptRequest
import com.example.kiotodocumentos.data.remote.RetrofitClient

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

class RechargeViewModel : ViewModel() {

    private val api = RetrofitClient.apiService

    private val _infoState = MutableStateFlow<RechargeInfoState>(RechargeInfoState.Loading)
    val infoState: StateFlow<RechargeInfoState> = _infoState.asStateFlow()

    private val _conceptState = MutableStateFlow<ConceptState>(ConceptState.Idle)
    val conceptState: StateFlow<ConceptState> = _conceptState.asStateFlow()

    /**
     * Written by both uploadPhoto and cancelRecharge; a Success or Error stays here until
     * resetAction sets it back to Idle.
     */
    private val _actionState = MutableStateFlow<RechargeActionState>(RechargeActionState.Idle)
    val actionState: StateFlow<RechargeActionState> = _actionState.asStateFlow()

    private val _historyState = MutableStateFlow<RechargeHistoryState>(RechargeHistoryState.Loading)
    val historyState: StateFlow<RechargeHistoryState> = _historyState.asStateFlow()

    /**
     * The polling coroutine started here stops only when viewModelScope is cancelled as the
     * ViewModel is cleared.
     */
    init {
        loadRechargeInfo()
        startPolling()
    }

    private fun startPolling() {
        viewModelScope.launch {
            // Unlike loadHistory, polling never writes Loading or Error, so a failed response or a
            // thrown exception leaves the last list shown.
            while (true) {
                try {
                    val response = api.getRechargeHistory()
                    if (response.isSuccessful && response.body() != null) {
                        _historyState.value = RechargeHistoryState.Success(response.body()!!.data)
                    }
                } catch (e: Exception) {
                    // Ignore polling errors silently
                }
                // This suspends between rounds, which is also where cancellation of the loop takes
                // effect; with no suspension the loop would spin.
                delay(5000)
            }
        }
    }

    fun loadRechargeInfo() {
        viewModelScope.launch {
            _infoState.value = RechargeInfoState.Loading
            try {
                val response = api.getRechargeInfo()
                if (response.isSuccessful && response.body() != null) {
                    _infoState.value = RechargeInfoState.Success(response.body()!!)
                } else {
                    _infoState.value = RechargeInfoState.Error("Error ${response.code()}")
                }
            } catch (e: Exception) {
                _infoState.value = RechargeInfoState.Error(e.localizedMessage ?: "Error de red")
            }
        }
    }

    fun generateConcept(amount: Double) {
        viewModelScope.launch {
            _conceptState.value = ConceptState.Loading
            try {
                val response = api.generateConcept(GenerateConceptRequest(amount))
                val body = response.body()
                // Success requires the body's own flag to be true. The non-null assertions below
                // throw if the server omits a field, and the catch then turns that into an Error
                // with the exception's message.
                if (response.isSuccessful && body?.success == true) {
                    _conceptState.value = ConceptState.Generated(
                        requestId = body.requestId!!,
                        concept = body.concept!!,
                        ticketNumber = body.ticketNumber!!,
                        amount = body.amount!!,
                    )
                } else {
                    _conceptState.value = ConceptState.Error(
                        body?.message ?: "Error generando concepto"
                    )
                }
            } catch (e: Exception) {
                _conceptState.value = ConceptState.Error(e.localizedMessage ?: "Error de red")
            }
        }
    }

    fun uploadPhoto(requestId: Int, contentResolver: ContentResolver, uri: Uri) {
        viewModelScope.launch {
            _actionState.value = RechargeActionState.Loading
            try {
                val inputStream = contentResolver.openInputStream(uri)
                // The whole image is read into memory, and use closes the stream even if reading
                // fails. A null stream from openInputStream leaves bytes null, which is reported
                // as an Error.
                val bytes = inputStream?.use { it.readBytes() }
                if (bytes == null) {
                    _actionState.value = RechargeActionState.Error("No se pudo leer la imagen")
                    return@launch
                }
                // The image/jpeg fallback only sets the media type, and the part's file name stays
                // comprobante.jpg whatever the real type is.
                val mimeType = contentResolver.getType(uri) ?: "image/jpeg"
                val requestBody = bytes.toRequestBody(mimeType.toMediaTypeOrNull())
                // The server receives the image under the multipart form field named photo.
                val multipart = MultipartBody.Part.createFormData(
                    "photo", "comprobante.jpg", requestBody
                )
                val response = api.uploadRechargePhoto(requestId, multipart)
                if (response.isSuccessful && response.body()?.success == true) {
                    _actionState.value = RechargeActionState.Success(response.body()!!.message)
                } else {
                    _actionState.value = RechargeActionState.Error(
                        response.body()?.message ?: "Error subiendo foto"
                    )
                }
            } catch (e: Exception) {
                _actionState.value = RechargeActionState.Error(e.localizedMessage ?: "Error de red")
            }
        }
    }

    fun cancelRecharge(requestId: Int) {
        viewModelScope.launch {
            _actionState.value = RechargeActionState.Loading
            try {
                val response = api.cancelRecharge(requestId)
                if (response.isSuccessful && response.body()?.success == true) {
                    _actionState.value = RechargeActionState.Success(response.body()!!.message)
                    // After a successful cancel, the generated concept and its requestId are
                    // dropped, so no further upload or cancel is offered for it.
                    _conceptState.value = ConceptState.Idle
                } else {
                    _actionState.value = RechargeActionState.Error(
                        response.body()?.message ?: "Error cancelando"
                    )
                }
            } catch (e: Exception) {
                _actionState.value = RechargeActionState.Error(e.localizedMessage ?: "Error de red")
            }
        }
    }

    /**
     * Runs alongside polling and writes the same flow, so either one may overwrite the other. Only
     * this path shows Loading and reports errors.
     */
    fun loadHistory() {
        viewModelScope.launch {
            _historyState.value = RechargeHistoryState.Loading
            try {
                val response = api.getRechargeHistory()
                if (response.isSuccessful && response.body() != null) {
                    _historyState.value = RechargeHistoryState.Success(response.body()!!.data)
                } else {
                    _historyState.value = RechargeHistoryState.Error("Error ${response.code()}")
                }
            } catch (e: Exception) {
                _historyState.value = RechargeHistoryState.Error(e.localizedMessage ?: "Error de red")
            }
        }
    }

    /**
     * The UI calls these after it has handled a result, so the same Success or Error is not acted
     * on twice.
     */
    fun resetAction() { _actionState.value = RechargeActionState.Idle }
    fun resetConcept() { _conceptState.value = ConceptState.Idle }
}
