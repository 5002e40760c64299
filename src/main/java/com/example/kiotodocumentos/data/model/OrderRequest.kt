package com.example.kiotodocumentos.data.model

import com.google.gson.annotations.SerializedName

/**
 * Payload para crear una nueva orden de servicio.
 */
data class OrderRequest(
    @SerializedName("serviceID")
    val serviceID: String,

    @SerializedName("CURP")
    val curp: String
)
