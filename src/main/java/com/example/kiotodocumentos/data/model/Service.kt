package com.example.kiotodocumentos.data.model

import com.google.gson.annotations.SerializedName

/**
 * Representa un trámite (servicio) ofrecido.
 */
data class Service(
    @SerializedName("id")
    val id: String,

    /**
     * Nombre del trámite.
     */
    @SerializedName("name")
    val name: String,

    /**
     * Requisitos o descripción del trámite.
     */
    @SerializedName("requirement")
    val requirement: String,

    /**
     * Horario de atención.
     */
    @SerializedName("schedule")
    val schedule: String,

    /**
     * Precio del servicio, como texto.
     */
    @SerializedName("price")
    val price: String,

    /**
     * Tiempo estimado de respuesta.
     */
    @SerializedName("estimatedTime")
    val estimatedTime: String,

    /**
     * Categoría del servicio. Por defecto "Otros" al construirlo sin ella.
     */
    @SerializedName("category")
    val category: String = "Otros"
)
