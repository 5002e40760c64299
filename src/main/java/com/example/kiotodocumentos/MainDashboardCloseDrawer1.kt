package com.example.kiotodocumentos

import androidx.compose.material3.DrawerState

internal suspend fun mainDashboardCloseDrawer1(drawerState: DrawerState) {
    // Suspends until the drawer's close animation finishes or the caller is cancelled.
    drawerState.close()
}
