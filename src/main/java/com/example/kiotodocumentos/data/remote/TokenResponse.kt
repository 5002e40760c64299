package com.example.kiotodocumentos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Answer of login, OTP check and password reset; the tokens and role come only on success.
 */
data class TokenResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("message") val message: String,
    @SerializedName("accessToken") val accessToken: String?,
    @SerializedName("refreshToken") val refreshToken: String?,
    @SerializedName("role") val role: String?
)
