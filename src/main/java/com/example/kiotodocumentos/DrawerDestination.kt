/*
 * Pairs each of four drawer entries with its Spanish display title.
 */
package com.example.kiotodocumentos

enum class DrawerDestination(val title: String) {
    SERVICES("Servicios"),
    HISTORY("Mis Movimientos"),
    ACCOUNT("Mi Cuenta"),
    RECHARGE("Recargar Créditos")
}
