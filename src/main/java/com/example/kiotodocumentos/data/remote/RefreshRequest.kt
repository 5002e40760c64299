package com.example.kiotodocumentos.data.remote

import com.google.gson.annotations.SerializedName

// --------- REFRESH TOKEN ---------

data class RefreshRequest(
    @SerializedName("refreshToken") val refreshToken: String
)
