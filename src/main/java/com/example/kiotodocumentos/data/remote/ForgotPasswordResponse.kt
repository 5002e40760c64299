/*
 * Gson model for a reply that carries a success flag and a message.
 */
package com.example.kiotodocumentos.data.remote

import com.google.gson.annotations.SerializedName

data class ForgotPasswordResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("message") val message: String
)
