/*
 * Gson body checking a phone's one-time code.
 */
package com.example.kiotodocumentos.data.remote

import com.google.gson.annotations.SerializedName

data class VerifyOtpRequest(
    @SerializedName("phone") val phone: String,
    @SerializedName("code") val code: String
)
