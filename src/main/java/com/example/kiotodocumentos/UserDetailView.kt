/*
 * Three views of a user's detail: info, orders and recharges.
 */
package com.example.kiotodocumentos

enum class UserDetailView { INFO, ORDERS, RECHARGES }
