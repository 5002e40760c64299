/*
 * Gson reply with the auto-send switch and its number, which may be null.
 */
package com.example.kiotodocumentos.data.remote

import com.google.gson.annotations.SerializedName

data class WhatsAppAutoSendResponse(
    @SerializedName("enabled") val enabled: Boolean,
    @SerializedName("whatsappNumber") val whatsappNumber: String?
)
