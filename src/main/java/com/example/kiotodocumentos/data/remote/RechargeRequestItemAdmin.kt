package com.example.kiotodocumentos.data.remote

import com.google.gson.annotations.SerializedName

/** Solicitud de recarga (vista admin). */
data class RechargeRequestItemAdmin(
    @SerializedName("id") val id: Int,
    @SerializedName("userId") val userId: Int,
    @SerializedName("userName") val userName: String,
    @SerializedName("userPhone") val userPhone: String,
    @SerializedName("userEmail") val userEmail: String?,
    @SerializedName("amount") val amount: Double,
    @SerializedName("concept") val concept: String,
    @SerializedName("ticketNumber") val ticketNumber: String,
    @SerializedName("status") val status: String,
    @SerializedName("photoPath") val photoPath: String?,
    @SerializedName("createdAt") val createdAt: String,
    @SerializedName("confirmedAt") val confirmedAt: String? = null,
    @SerializedName("cancelledAt") val cancelledAt: String? = null,
    @SerializedName("rejectReason") val rejectReason: String? = null
)
