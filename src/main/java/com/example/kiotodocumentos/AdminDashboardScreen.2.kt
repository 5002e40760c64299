package com.example.kiotodocumentos

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

// Content area of the dashboard: lays out the selected admin tab inside
// the given padding.
@Composable
fun AdminDashboardContent(
    viewModel: AdminViewModel,
    selectedTab: MutableState<AdminTab>,
    padding: PaddingValues
) {
    // The padding is applied before fillMaxSize, so the tab fills only the space left inside the
    // given insets.
    Box(modifier = Modifier.padding(padding).fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Reading selectedTab.value here recomposes this Box whenever the tab changes; any new
        // AdminTab value needs its own branch or nothing is shown.
        when (selectedTab.value) {
            AdminTab.USERS -> AdminUsersTab(viewModel)
            AdminTab.QUICK_CREDITS -> AdminQuickCreditsTab(viewModel)
            AdminTab.GLOBAL_RECHARGES -> AdminRechargesTab(viewModel)
            AdminTab.GLOBAL_ORDERS -> AdminGlobalOrdersTab(viewModel)
            AdminTab.PRICING -> AdminPricingTab(viewModel)
            AdminTab.SETTINGS -> AdminSettingsTab(viewModel)
        }
    }
}
