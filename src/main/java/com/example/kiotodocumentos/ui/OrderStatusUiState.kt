/*
 * Status-lookup states: Found holds the order plus whether polling continues; Idle, Loading,
 * NotFound and Error carry no order.
 */
package com.example.kiotodocumentos.ui

import com.example.kiotodocumentos.data.model.OrderHistoryItem

sealed interface OrderStatusUiState {
    object Idle : OrderStatusUiState
    object Loading : OrderStatusUiState
    data class Found(val order: OrderHistoryItem, val monitoring: Boolean) : OrderStatusUiState
    object NotFound : OrderStatusUiState
    data class Error(val errorMsg: String) : OrderStatusUiState
}
