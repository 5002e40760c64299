/*
 * Result payload whose success flag and message are declared non-null, while the request id,
 * concept, ticket number and amount are nullable.
 */
package com.example.kiotodocumentos.data.model

import com.google.gson.annotations.SerializedName

data class GenerateConceptResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("message") val message: String,
    @SerializedName("requestId") val requestId: Int?,
    @SerializedName("concept") val concept: String?,
    @SerializedName("ticketNumber") val ticketNumber: String?,
    @SerializedName("amount") val amount: Double?
)
