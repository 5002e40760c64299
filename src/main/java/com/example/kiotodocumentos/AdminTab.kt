/*
 * Defines six fixed constants naming the admin tabs, from users through pricing.
 */
package com.example.kiotodocumentos

enum class AdminTab { USERS, SETTINGS, QUICK_CREDITS, GLOBAL_ORDERS, GLOBAL_RECHARGES, PRICING }
