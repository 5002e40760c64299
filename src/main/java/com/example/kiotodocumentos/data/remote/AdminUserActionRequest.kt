/*
 * Request body that names an action string and carries an amount.
 */
package com.example.kiotodocumentos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * If the caller leaves out amount, it defaults to 0.0 and is still sent.
 */
data class AdminUserActionRequest(
    @SerializedName("action") val action: String,
    @SerializedName("amount") val amount: Double = 0.0
)
