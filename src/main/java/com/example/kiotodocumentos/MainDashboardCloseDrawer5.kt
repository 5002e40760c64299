package com.example.kiotodocumentos

import androidx.compose.material3.DrawerState

internal suspend fun mainDashboardCloseDrawer5(drawerState: DrawerState) {
    // Must run inside a coroutine; suspends until closing animation ends.
    drawerState.close()
}
