/*
 * Gson model for a JSON object whose data key holds RechargeRequestItemAdmin entries.
 */
package com.example.kiotodocumentos.data.remote

import com.google.gson.annotations.SerializedName

data class AdminRechargeListResponse(
    @SerializedName("data") val data: List<RechargeRequestItemAdmin>
)
