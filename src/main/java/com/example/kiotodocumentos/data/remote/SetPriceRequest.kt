/*
 * Gson body carrying a single new price as a Double.
 */
package com.example.kiotodocumentos.data.remote

import com.google.gson.annotations.SerializedName

data class SetPriceRequest(
    @SerializedName("price") val price: Double
)
