/*
 * Gson body asking the server to send an order's document to a WhatsApp number.
 */
package com.example.kiotodocumentos.data.remote

import com.google.gson.annotations.SerializedName

data class SendDocumentWhatsAppRequest(
    @SerializedName("orderId") val orderId: Long,
    @SerializedName("whatsappNumber") val whatsappNumber: String
)
