/*
 * Gson request body that sends a phone number under the JSON key phone.
 */
package com.example.kiotodocumentos.data.remote

import com.google.gson.annotations.SerializedName

data class ForgotPasswordRequest(
    @SerializedName("phone") val phone: String
)
