package com.example.kiotodocumentos.data.model

import com.google.gson.annotations.SerializedName

/**
 * Datos bancarios necesarios para realizar una transferencia de recarga.
 */
data class RechargeInfo(
    @SerializedName("clabe")
    val clabe: String,

    @SerializedName("bankName")
    val bankName: String,

    @SerializedName("holderName")
    val holderName: String,

    @SerializedName("minRechargeAmount")
    val minRechargeAmount: Double
)
