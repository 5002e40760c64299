/*
 * Holds the states of the order history; only Success carries the list, and Error carries a
 * message.
 */
package com.example.kiotodocumentos.ui

import com.example.kiotodocumentos.data.model.OrderHistoryItem

sealed interface OrderHistoryUiState {
    object Loading : OrderHistoryUiState
    data class Success(val orders: List<OrderHistoryItem>) : OrderHistoryUiState
    data class Error(val errorMsg: String) : OrderHistoryUiState
}
