/*
 * Gson model for account details, where name, phone, credits and role are non-null and only email
 * may be null.
 */
package com.example.kiotodocumentos.data.remote

import com.google.gson.annotations.SerializedName

data class AccountInfoResponse(
    @SerializedName("name") val name: String,
    @SerializedName("phone") val phone: String,
    @SerializedName("email") val email: String?,
    @SerializedName("credits") val credits: Double,
    @SerializedName("role") val role: String
)
