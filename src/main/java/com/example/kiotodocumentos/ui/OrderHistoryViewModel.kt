/*
 * Fetches order history from the backend when the view model is created and again on each
 * loadHistory call. Each call publishes its results through a read-only state flow that starts at
 * Loading.
 */
package com.example.kiotodocumentos.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.kiotodocumentos.data.remote.RetrofitClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class OrderHistoryViewModel : ViewModel() {
    private val _uiState = MutableStateFlow<OrderHistoryUiState>(OrderHistoryUiState.Loading)
    val uiState: StateFlow<OrderHistoryUiState> = _uiState.asStateFlow()

    init {
        loadHistory()
    }

    fun loadHistory() {
        viewModelScope.launch {
            // Resets to Loading so that a retry shows progress again rather than the previous
            // result or error.
            _uiState.value = OrderHistoryUiState.Loading
            try {
                // Conectamos directo al backend
                val response = RetrofitClient.apiService.getOrderHistory()
                if (response.isSuccessful && response.body() != null) {
                    _uiState.value = OrderHistoryUiState.Success(response.body()!!.data)
                } else {
                    // A null body on a successful reply also ends up here, so a 200 with no body
                    // yields "Error: 200".
                    _uiState.value = OrderHistoryUiState.Error("Error: ${response.code()}")
                }
            } catch (e: Exception) {
                // Thrown exceptions, such as network failures, become an Error with their message,
                // or a fixed fallback when that message is null.
                _uiState.value = OrderHistoryUiState.Error(
                    e.localizedMessage ?: "Error de red"
                )
            }
        }
    }
}
