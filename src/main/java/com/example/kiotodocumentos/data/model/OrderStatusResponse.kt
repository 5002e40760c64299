package com.example.kiotodocumentos.data.model

import com.google.gson.annotations.SerializedName

/**
 * Respuesta de la consulta de estado de una orden.
 *
 * Mapea directamente:
 *   { "found": true, "order": { ...OrderHistoryItem } }
 *   { "found": false, "order": null }
 */
data class OrderStatusResponse(
    @SerializedName("found")
    val found: Boolean,

    @SerializedName("order")
    val order: OrderHistoryItem?
)
