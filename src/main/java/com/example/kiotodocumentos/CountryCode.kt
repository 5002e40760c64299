/*
 * Holds a country's display name, flag text and dialing prefix, compared by value.
 */
package com.example.kiotodocumentos

data class CountryCode(
    val name: String,
    val flag: String,
    val dialCode: String
)
