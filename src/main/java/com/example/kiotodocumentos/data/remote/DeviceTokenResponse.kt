/*
 * Gson-mapped reply of getDeviceToken, holding the single accessToken string field.
 */
package com.example.kiotodocumentos.data.remote

import com.google.gson.annotations.SerializedName

data class DeviceTokenResponse(
    @SerializedName("accessToken") val accessToken: String
)
