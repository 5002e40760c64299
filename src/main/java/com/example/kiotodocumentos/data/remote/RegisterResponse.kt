/*
 * Gson model for a reply with a success flag, a message and a phone that may be null.
 */
package com.example.kiotodocumentos.data.remote

import com.google.gson.annotations.SerializedName

data class RegisterResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("message") val message: String,
    @SerializedName("phone") val phone: String?
)
