/*
 * JSON body for confirmAccountUpdate: code is required, while newEmail and newPassword default to
 * null.
 */
package com.example.kiotodocumentos.data.remote

import com.google.gson.annotations.SerializedName

data class ConfirmUpdateAccount(
    @SerializedName("code")        val code: String,
    @SerializedName("newEmail")    val newEmail: String? = null,
    @SerializedName("newPassword") val newPassword: String? = null
)
