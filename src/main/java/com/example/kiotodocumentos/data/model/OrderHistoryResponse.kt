package com.example.kiotodocumentos.data.model

import com.google.gson.annotations.SerializedName

/**
 * Respuesta del endpoint de historial de órdenes.
 *
 * Mapea directamente:
 *   { "recordsTotal": 10, "recordsFiltered": 10, "data": [...] }
 */
data class OrderHistoryResponse(
    @SerializedName("recordsTotal")
    val recordsTotal: Int,

    @SerializedName("recordsFiltered")
    val recordsFiltered: Int,

    @SerializedName("data")
    val data: List<OrderHistoryItem>
)
