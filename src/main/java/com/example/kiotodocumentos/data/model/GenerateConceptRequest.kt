/*
 * Request body that carries only the amount, serialized under the amount key.
 */
package com.example.kiotodocumentos.data.model

import com.google.gson.annotations.SerializedName

data class GenerateConceptRequest(
    @SerializedName("amount") val amount: Double
)
