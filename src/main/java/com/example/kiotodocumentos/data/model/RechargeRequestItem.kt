package com.example.kiotodocumentos.data.model

import com.google.gson.annotations.SerializedName

/**
 * Un elemento del historial de solicitudes de recarga.
 *
 * @property id         ID de la solicitud de recarga.
 * @property amount     Monto de la recarga.
 * @property concept    Concepto de la transferencia.
 * @property ticketNumber Número de ticket de la solicitud.
 * @property status     Estado actual de la solicitud.
 * @property photoPath  Ruta/URL de la foto del comprobante. May be null.
 * @property createdAt   Fecha y hora de creación de la solicitud.
 * @property confirmedAt Fecha de confirmación del pago. May be null.
 * @property cancelledAt Fecha de cancelación del pago. May be null.
 */
data class RechargeRequestItem(
    @SerializedName("id")
    val id: Int,

    @SerializedName("amount")
    val amount: Double,

    @SerializedName("concept")
    val concept: String,

    @SerializedName("ticketNumber")
    val ticketNumber: String,

    @SerializedName("status")
    val status: String,

    @SerializedName("photoPath")
    val photoPath: String?,

    @SerializedName("createdAt")
    val createdAt: String,

    @SerializedName("confirmedAt")
    val confirmedAt: String?,

    @SerializedName("cancelledAt")
    val cancelledAt: String?
)
