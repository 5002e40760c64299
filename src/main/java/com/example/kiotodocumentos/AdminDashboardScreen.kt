package com.example.kiotodocumentos

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.AttachMoney
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Sell
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * Top-level admin screen: holds the selected tab, loads the admin data once,
 * and shows the top app bar, the bottom navigation bar and the content of the selected tab.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AdminDashboardScreen(
    onBackToApp: () -> Unit,
    viewModel: AdminViewModel = viewModel()
) {
    // Plain remember does not survive activity recreation, so a configuration change such as
    // rotation resets the selection to USERS.
    var selectedTab by remember { mutableStateOf(AdminTab.USERS) }

    // The key Unit never changes, so these loads run only when the screen enters composition, not
    // on recomposition or tab switches; leaving and re-entering the screen reloads everything.
    LaunchedEffect(Unit) {
        viewModel.loadUsers()
        viewModel.loadRecharges()
        viewModel.loadGlobalOrders()
        viewModel.loadSettings()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Panel de Administración") },
                navigationIcon = {
                    IconButton(onClick = onBackToApp) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "Volver")
                    }
                }
            )
        },
        bottomBar = {
            NavigationBar {
                // Items appear in the order written here, independent of the enum's declaration
                // order.
                NavigationBarItem(
                    selected = selectedTab == AdminTab.USERS,
                    onClick = { selectedTab = AdminTab.USERS },
                    icon = { Icon(Icons.Default.People, contentDescription = "Usuarios") },
                    label = { Text("Usuarios") }
                )
                NavigationBarItem(
                    selected = selectedTab == AdminTab.QUICK_CREDITS,
                    onClick = { selectedTab = AdminTab.QUICK_CREDITS },
                    icon = { Icon(Icons.Default.AttachMoney, contentDescription = "Créditos") },
                    label = { Text("Créditos") }
                )
                NavigationBarItem(
                    selected = selectedTab == AdminTab.GLOBAL_ORDERS,
                    onClick = { selectedTab = AdminTab.GLOBAL_ORDERS },
                    icon = { Icon(Icons.Default.ShoppingCart, contentDescription = "Pedidos") },
                    label = { Text("Pedidos") }
                )
                NavigationBarItem(
                    selected = selectedTab == AdminTab.GLOBAL_RECHARGES,
                    onClick = { selectedTab = AdminTab.GLOBAL_RECHARGES },
                    icon = { Icon(Icons.Default.History, contentDescription = "Recargas") },
                    label = { Text("Recargas") }
                )
                NavigationBarItem(
                    selected = selectedTab == AdminTab.PRICING,
                    onClick = { selectedTab = AdminTab.PRICING },
                    icon = { Icon(Icons.Default.Sell, contentDescription = "Precios") },
                    label = { Text("Precios") }
                )
                NavigationBarItem(
                    selected = selectedTab == AdminTab.SETTINGS,
                    onClick = { selectedTab = AdminTab.SETTINGS },
                    icon = { Icon(Icons.Default.Settings, contentDescription = "Ajustes") },
                    label = { Text("Ajustes") }
                )
            }
        }
    ) { padding ->
        when (selectedTab) {
            // Every tab gets the same view model instance, so all tabs read the data loaded above.
            // Padding comes from the Scaffold so content is not drawn under the top or bottom bar.
            AdminTab.USERS -> UserSearchTab(viewModel, padding)
            AdminTab.QUICK_CREDITS -> QuickCreditsTab(viewModel, padding)
            AdminTab.GLOBAL_ORDERS -> GlobalOrdersTab(viewModel, padding)
            AdminTab.GLOBAL_RECHARGES -> GlobalRechargesTab(viewModel, padding)
            AdminTab.PRICING -> PricingTab(viewModel, padding)
            AdminTab.SETTINGS -> SettingsTab(viewModel, padding)
        }
    }
}
