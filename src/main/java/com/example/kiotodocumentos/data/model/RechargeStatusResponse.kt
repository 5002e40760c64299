/*
 * Gson fills a success flag and a message from a recharge-status JSON reply.
 */
package com.example.kiotodocumentos.data.model

import com.google.gson.annotations.SerializedName

data class RechargeStatusResponse(
    @SerializedName("success")
    val success: Boolean,
    @SerializedName("message")
    val message: String
)
