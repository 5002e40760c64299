/*
 * Request body that pairs an identifier string with a credit amount sent as a Double.
 */
package com.example.kiotodocumentos.data.remote

import com.google.gson.annotations.SerializedName

data class AdminAssignCreditsRequest(
    @SerializedName("identifier") val identifier: String,
    @SerializedName("amount") val amount: Double
)
