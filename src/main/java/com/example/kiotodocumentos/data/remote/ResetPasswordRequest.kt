/*
 * Gson body for a password reset; it carries the received code together with the new password
 * typed twice.
 */
package com.example.kiotodocumentos.data.remote

import com.google.gson.annotations.SerializedName

data class ResetPasswordRequest(
    @SerializedName("phone") val phone: String,
    @SerializedName("code") val code: String,
    @SerializedName("newPassword") val newPassword: String,
    @SerializedName("confirmPassword") val confirmPassword: String
)
