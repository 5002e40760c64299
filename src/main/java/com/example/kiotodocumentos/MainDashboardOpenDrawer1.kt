package com.example.kiotodocumentos

import androidx.compose.material3.DrawerState

internal suspend fun mainDashboardOpenDrawer1(drawerState: DrawerState) {
    // Suspends until the open animation ends; cancelling the caller stops it.
    drawerState.open()
}
