package com.example.kiotodocumentos

import androidx.compose.material3.DrawerState

internal suspend fun mainDashboardCloseDrawer3(drawerState: DrawerState) {
    // Suspending call; returns only after the drawer settles closed or cancellation.
    drawerState.close()
}
