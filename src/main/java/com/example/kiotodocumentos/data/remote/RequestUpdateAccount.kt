/*
 * Gson request body whose two fields both default to null, so a caller may set only one of them.
 */
package com.example.kiotodocumentos.data.remote

import com.google.gson.annotations.SerializedName

data class RequestUpdateAccount(
    @SerializedName("newEmail") val newEmail: String? = null,
    @SerializedName("newPassword") val newPassword: String? = null
)
