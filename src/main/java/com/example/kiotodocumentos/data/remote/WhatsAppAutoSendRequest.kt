package com.example.kiotodocumentos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * A null number keeps the one the server already has.
 */
data class WhatsAppAutoSendRequest(
    @SerializedName("enabled") val enabled: Boolean,
    @SerializedName("whatsappNumber") val whatsappNumber: String?
)
