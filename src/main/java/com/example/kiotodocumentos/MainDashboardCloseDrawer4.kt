package com.example.kiotodocumentos

import androidx.compose.material3.DrawerState

internal suspend fun mainDashboardCloseDrawer4(drawerState: DrawerState) {
    // Suspends while the drawer animates shut; cancelling the calling coroutine interrupts it.
    drawerState.close()
}
