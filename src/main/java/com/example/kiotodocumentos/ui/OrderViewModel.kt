/*
 * Drives two UI flows: creating an order and following its status. createOrder posts the service
 * ID and CURP, publishes the result to uiState and, when the body reports success, starts a
 * polling job that writes into statusState. monitorJob keeps that job so createOrder,
 * checkOrderStatus and resetOrder can cancel it before touching statusState themselves.
 * checkOrderStatus makes a single status request instead of polling.
 */
package com.example.kiotodocumentos.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.example.kiotodocumentos.data.model.OrderRequest
import com.example.kiotodocumentos.data.remote.RetrofitClient

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * With 15 attempts 4000 ms apart, a poll waits at most 14 times, about 56 s plus request time,
 * because no delay follows the last attempt.
 */
private const val MAX_POLL_ATTEMPTS = 15
private const val POLL_INTERVAL_MS = 4000L
/**
 * Statuses that end polling, compared by exact, case-sensitive string equality.
 */
private val TERMINAL_STATUSES = setOf("Success", "Rejected")

class OrderViewModel : ViewModel() {

    private val _uiState = MutableStateFlow<OrderUiState>(OrderUiState.Idle)
    val uiState: StateFlow<OrderUiState> = _uiState.asStateFlow()

    private val _statusState = MutableStateFlow<OrderStatusUiState>(OrderStatusUiState.Idle)
    val statusState: StateFlow<OrderStatusUiState> = _statusState.asStateFlow()

    // Current polling job, if any; replaced by each startMonitoring and cancelled by every public
    // method.
    private var monitorJob: Job? = null

    fun createOrder(serviceID: String, curp: String) {
        // Limpiar estado de monitoreo anterior
        monitorJob?.cancel()
        _statusState.value = OrderStatusUiState.Idle

        viewModelScope.launch {
            _uiState.value = OrderUiState.Loading
            try {
                val response = RetrofitClient.apiService.createOrder(
                    OrderRequest(serviceID, curp)
                )
                // A successful code with an empty body also falls to the error branch.
                if (response.isSuccessful && response.body() != null) {
                    val body = response.body()!!
                    _uiState.value = OrderUiState.Success(body)
                    // Iniciar polling automático solo si la orden fue exitosa
                    if (body.success) {
                        // When body.success is false, uiState still shows Success but statusState
                        // stays Idle and no poll starts.
                        startMonitoring(curp)
                    }
                } else {
                    _uiState.value = OrderUiState.Error(
                        "Error: ${response.code()} - ${response.errorBody()?.string() ?: response.message()}"
                    )
                }
            } catch (e: Exception) {
                _uiState.value = OrderUiState.Error(e.localizedMessage ?: "Unknown network error")
            }
        }
    }

    /** Polling pasivo: consulta el status cada POLL_INTERVAL_MS hasta llegar a un estado terminal */
    private fun startMonitoring(curp: String) {
        monitorJob = viewModelScope.launch {
            _statusState.value = OrderStatusUiState.Loading
            var attempts = 0
            while (attempts < MAX_POLL_ATTEMPTS) {
                try {
                    val response = RetrofitClient.apiService.getOrderStatus(curp)
                    val body = response.body()
                    // A not-found reply or a caught exception is published but still counts as an
                    // attempt, so polling continues until a terminal status or the attempt cap.
                    if (response.isSuccessful && body != null && body.found && body.order != null) {
                        val order = body.order
                        val done = order.status in TERMINAL_STATUSES
                        _statusState.value = OrderStatusUiState.Found(order, monitoring = !done)
                        // return@launch ends the coroutine, skipping any further requests and
                        // delays.
                        if (done) return@launch
                    } else {
                        _statusState.value = OrderStatusUiState.NotFound
                    }
                } catch (e: CancellationException) {
                    // A new order, a manual check or a reset stopped this poll: it writes nothing.
                    throw e
                } catch (e: Exception) {
                    _statusState.value = OrderStatusUiState.Error(
                        e.localizedMessage ?: "Error consultando estatus"
                    )
                }
                attempts++
                if (attempts < MAX_POLL_ATTEMPTS) delay(POLL_INTERVAL_MS)
            }
        }
    }

    fun checkOrderStatus(curp: String) {
        monitorJob?.cancel()
        viewModelScope.launch {
            _statusState.value = OrderStatusUiState.Loading
            try {
                val response = RetrofitClient.apiService.getOrderStatus(curp)
                val body = response.body()
                if (response.isSuccessful && body != null && body.found && body.order != null) {
                    // monitoring is false because this path makes one request and schedules no
                    // follow-up.
                    _statusState.value = OrderStatusUiState.Found(body.order, monitoring = false)
                } else {
                    _statusState.value = OrderStatusUiState.NotFound
                }
            } catch (e: Exception) {
                _statusState.value = OrderStatusUiState.Error(e.localizedMessage ?: "Error consultando estatus")
            }
        }
    }

    // Cancelling first keeps a running poll from overwriting the Idle status set below.
    fun resetOrder() {
        monitorJob?.cancel()
        _uiState.value = OrderUiState.Idle
        _statusState.value = OrderStatusUiState.Idle
    }
}
