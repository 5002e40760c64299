/*
 * One order history entry mapped by Gson, holding its ids, the service, the curp value, status,
 * optional comments and document URL, and price with currency.
 */
package com.example.kiotodocumentos.data.model

import com.google.gson.annotations.SerializedName

/**
 * Price and createdAt are kept as raw strings, and nothing here parses them.
 */
data class OrderHistoryItem(
    @SerializedName("id") val id: Long,
    @SerializedName("serviceId") val serviceId: String,
    @SerializedName("serviceTitle") val serviceTitle: String,
    @SerializedName("curp") val curp: String,
    @SerializedName("status") val status: String,
    @SerializedName("comments") val comments: String?,
    @SerializedName("documentUrl") val documentUrl: String?,
    @SerializedName("price") val price: String,
    @SerializedName("currency") val currency: String,
    @SerializedName("createdAt") val createdAt: String
)
