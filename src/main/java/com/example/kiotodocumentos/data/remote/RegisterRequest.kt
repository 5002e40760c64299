/*
 * Gson registration body; each field is written under its annotated JSON key, and both passwords
 * are sent as typed.
 */
package com.example.kiotodocumentos.data.remote

import com.google.gson.annotations.SerializedName

data class RegisterRequest(
    @SerializedName("name") val name: String,
    @SerializedName("phone") val phone: String,
    @SerializedName("password") val password: String,
    @SerializedName("confirmPassword") val confirmPassword: String
)
