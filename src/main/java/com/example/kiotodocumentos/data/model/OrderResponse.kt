package com.example.kiotodocumentos.data.model

import com.google.gson.annotations.SerializedName

/**
 * Respuesta al crear una orden.
 *
 * Mapea directamente:
 *   {
 *     "success": false,
 *     "message": "...",
 *     "redirectUrl": "..."   // puede ser null
 *   }
 */
data class OrderResponse(
    @SerializedName("success")
    val success: Boolean,

    @SerializedName("message")
    val message: String,

    @SerializedName("redirectUrl")
    val redirectUrl: String?
)
