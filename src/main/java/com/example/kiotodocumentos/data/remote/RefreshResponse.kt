package com.example.kiotodocumentos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Only accessToken is expected; role stays null when the response omits it.
 */
data class RefreshResponse(
    @SerializedName("accessToken") val accessToken: String,
    @SerializedName("role") val role: String? = null // opcional, por si el backend lo envía
)
