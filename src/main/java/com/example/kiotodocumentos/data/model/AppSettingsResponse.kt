/*
 * Gson-mapped settings payload carrying the clabe, bank and holder fields, a minimum recharge
 * amount, and fields for app version updates.
 */
package com.example.kiotodocumentos.data.model

import com.google.gson.annotations.SerializedName

/**
 * The version fields use the same keys as AppVersionResponse, and each has a Kotlin default value.
 */
data class AppSettingsResponse(
    @SerializedName("clabe") val clabe: String,
    @SerializedName("bankName") val bankName: String,
    @SerializedName("holderName") val holderName: String,
    @SerializedName("minRechargeAmount") val minRechargeAmount: Double,
    @SerializedName("latestVersionCode") val latestVersionCode: Int = 1,
    @SerializedName("latestVersionName") val latestVersionName: String = "1.0",
    @SerializedName("minVersionCode") val minVersionCode: Int = 1,
    @SerializedName("updateMessage") val updateMessage: String = "",
    @SerializedName("apkUrl") val apkUrl: String = ""
)
