package com.example.kiotodocumentos

import androidx.compose.material3.DrawerState

internal suspend fun mainDashboardCloseDrawer2(drawerState: DrawerState) {
    // Suspends the caller until the close animation completes or is cancelled.
    drawerState.close()
}
