/*
 * Gson model for a JSON object whose data key holds a list of RechargeRequestItem entries.
 */
package com.example.kiotodocumentos.data.model

import com.google.gson.annotations.SerializedName

data class UserRechargeHistoryResponse(
    @SerializedName("data") val data: List<RechargeRequestItem>
)
