/*
 * Gson model for a single user record, with an Int id and a nullable email.
 */
package com.example.kiotodocumentos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * The is_banned and is_muted fields arrive as Int values, not Kotlin Booleans, so any check must
 * compare them as numbers.
 */
data class AdminUser(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String,
    @SerializedName("phone") val phone: String,
    @SerializedName("email") val email: String?,
    @SerializedName("credits") val credits: Double,
    @SerializedName("role") val role: String,
    @SerializedName("is_banned") val isBanned: Int,
    @SerializedName("is_muted") val isMuted: Int
)
