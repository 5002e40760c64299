/*
 * Gson request body that sends a login and a password under those JSON keys.
 */
package com.example.kiotodocumentos.data.remote

import com.google.gson.annotations.SerializedName

data class LoginRequest(
    @SerializedName("login") val login: String,
    @SerializedName("password") val password: String
)
