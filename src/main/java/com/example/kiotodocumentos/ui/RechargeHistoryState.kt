/*
 * States of the recharge history list; only Error offers a retry on the screen.
 */
package com.example.kiotodocumentos.ui

import com.example.kiotodocumentos.data.model.RechargeRequestItem

sealed interface RechargeHistoryState {
    object Loading : RechargeHistoryState
    data class Success(val items: List<RechargeRequestItem>) : RechargeHistoryState
    data class Error(val msg: String) : RechargeHistoryState
}
