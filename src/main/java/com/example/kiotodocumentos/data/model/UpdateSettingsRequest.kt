/*
 * Request body that Gson maps to JSON, carrying bank-deposit details, a minimum recharge amount
 * and app-version update data.
 */
package com.example.kiotodocumentos.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable and defaults to null, so a caller can use named arguments to fill only
 * the settings it changes.
 */
data class UpdateSettingsRequest(
    @SerializedName("clabe") val clabe: String? = null,
    @SerializedName("bankName") val bankName: String? = null,
    @SerializedName("holderName") val holderName: String? = null,
    @SerializedName("minRechargeAmount") val minRechargeAmount: Double? = null,
    @SerializedName("latestVersionCode") val latestVersionCode: Int? = null,
    @SerializedName("latestVersionName") val latestVersionName: String? = null,
    @SerializedName("minVersionCode") val minVersionCode: Int? = null,
    @SerializedName("updateMessage") val updateMessage: String? = null,
    @SerializedName("apkUrl") val apkUrl: String? = null
)
