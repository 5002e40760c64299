/*
 * States of the bank transfer data and minimum amount loaded for recharges.
 */
package com.example.kiotodocumentos.ui

import com.example.kiotodocumentos.data.model.RechargeInfo

sealed interface RechargeInfoState {
    object Loading : RechargeInfoState
    data class Success(val info: RechargeInfo) : RechargeInfoState
    data class Error(val msg: String) : RechargeInfoState
}
