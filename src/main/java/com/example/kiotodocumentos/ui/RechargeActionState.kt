package com.example.kiotodocumentos.ui

/**
 * Result of the last upload or cancel.
 */
sealed interface RechargeActionState {
    object Idle : RechargeActionState
    object Loading : RechargeActionState
    data class Success(val message: String) : RechargeActionState
    data class Error(val msg: String) : RechargeActionState
}
