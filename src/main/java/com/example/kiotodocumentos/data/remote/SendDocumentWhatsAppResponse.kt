/*
 * Gson reply to a WhatsApp document send: a success flag plus the message to show.
 */
package com.example.kiotodocumentos.data.remote

import com.google.gson.annotations.SerializedName

data class SendDocumentWhatsAppResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("message") val message: String
)
