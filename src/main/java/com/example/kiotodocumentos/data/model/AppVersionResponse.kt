/*
 * Gson-mapped version payload with the latest and minimum version codes, a version name, an update
 * message and an APK URL.
 */
package com.example.kiotodocumentos.data.model

import com.google.gson.annotations.SerializedName

data class AppVersionResponse(
    @SerializedName("latestVersionCode") val latestVersionCode: Int,
    @SerializedName("latestVersionName") val latestVersionName: String,
    @SerializedName("minVersionCode") val minVersionCode: Int,
    @SerializedName("updateMessage") val updateMessage: String,
    @SerializedName("apkUrl") val apkUrl: String
)
