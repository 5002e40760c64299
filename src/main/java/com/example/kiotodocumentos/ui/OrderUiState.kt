/*
 * States of an order-creation request: Success holds the server's OrderResponse, Error a message
 * text.
 */
package com.example.kiotodocumentos.ui

import com.example.kiotodocumentos.data.model.OrderResponse

sealed interface OrderUiState {
    object Idle : OrderUiState
    object Loading : OrderUiState
    data class Success(val response: OrderResponse) : OrderUiState
    data class Error(val errorMsg: String) : OrderUiState
}
