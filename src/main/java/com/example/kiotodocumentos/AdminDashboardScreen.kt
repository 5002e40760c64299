package com.example.kiotodocumentos

import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.AttachMoney
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Sell
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.kiotodocumentos.data.model.OrderHistoryItem
import com.example.kiotodocumentos.data.model.Service
import com.example.kiotodocumentos.data.remote.AdminUser
import com.example.kiotodocumentos.data.remote.RechargeRequestItemAdmin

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
    val selectedTabState = remember { mutableStateOf(AdminTab.USERS) }
    var selectedTab by selectedTabState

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
        // Every tab gets the same view model instance, so all tabs read the data loaded above.
        // Padding comes from the Scaffold so content is not drawn under the top or bottom bar.
        AdminDashboardContent(viewModel, selectedTabState, padding)
    }
}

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

@Composable
fun AdminUsersTab(viewModel: AdminViewModel) {
    val usersList by viewModel.users.collectAsState()
    // The selection lives in remember, not rememberSaveable, so it is lost when the activity is
    // recreated and the list shows again.
    val selectedUser = remember { mutableStateOf<AdminUser?>(null) }
    // Nested state for user detail view
    val detailView = remember { mutableStateOf(UserDetailView.INFO) }
    val userOrdersState = viewModel.userOrders.collectAsState()
    val userOrders by userOrdersState
    val userRechargesState = viewModel.userRecharges.collectAsState()
    val userRecharges by userRechargesState
    // The detail view reads the tapped user's current entry in the list, so it shows the result
    // of each action; once the user is deleted, the list shows again.
    val user = selectedUser.value?.let { picked -> usersList.find { it.id == picked.id } }

    if (user == null) {
        // --- 1. User List View ---
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp) // Add some padding
        ) {
            // Rows are keyed by id so Compose keeps each card's identity when the list changes;
            // two users with the same id would make LazyColumn throw.
            items(usersList, key = { user -> user.id }) { user ->
                val backgroundColor = when {
                    // Admin is tested before the ban flag, so a banned admin still gets the yellow
                    // background and never the red one.
                    user.role == "admin" -> Color(0xFFFFF9C4) // Light yellow for admin
                    user.isBanned == 1 -> Color(0xFFFFEBEE) // Light red for banned
                    else -> Color.White
                }

                Card(
                    modifier = Modifier
                        .padding(vertical = 4.dp)
                        .fillMaxWidth()
                        .clickable(enabled = user.role != "admin") { // Disable click for admin card
                            if (user.role != "admin") {
                                selectedUser.value = user
                                // Reset detail view when selecting a new user
                                detailView.value = UserDetailView.INFO
                                viewModel.loadUserDetail(user.id)
                            }
                        },
                    colors = CardDefaults.cardColors(backgroundColor)
                ) {
                    ListItem(
                        headlineContent = { Text(user.name, fontWeight = FontWeight.Bold) },
                        supportingContent = {
                            Text("Tel: ${user.phone} | Créditos: ${user.credits}")
                        },
                        trailingContent = {
                            if (user.role != "admin") {
                                Icon(
                                    Icons.Default.KeyboardArrowRight,
                                    contentDescription = "Ver detalles"
                                )
                            }
                        }
                    )
                }
            }
        }
    } else {
        // --- 2. User Detail View ---
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Going back only clears the selection; the sub-view is reset to INFO the next time a
            // user is picked.
            Button(onClick = { clearSelectedUser(selectedUser) }) { Text("Volver a Lista") }
            when (
                detailView.value
            ) {
                UserDetailView.INFO -> {
                    Text(user.name, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                    Text("Teléfono: ${user.phone}")
                    // A null email is shown as "N/A" instead of the text "null".
                    Text("Correo: ${user.email ?: "N/A"}")
                    // The first "$" is literal text, so 50 credits renders as "Créditos: $50".
                    Text("Créditos: $${user.credits}")
                    // Only the value 1 counts as banned; 0 or any other number shows "Activo".
                    Text("Estado: ${if (user.isBanned == 1) "BANEADO" else "Activo"}")
                    Divider(Modifier.padding(vertical = 8.dp))
                    // User Actions
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Ban/Unban Button
                        Button(
                            onClick = { userBanAction(viewModel, user) },
                        ) { banButtonLabel(user) }
                        // Delete Button
                        Button(onClick = { viewModel.userAction(user.id, "delete") }) { Text("Eliminar Usuario") }
                    }
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // These buttons set the state directly, whatever the current flag, while
                        // the button above toggles it.
                        Button(onClick = { viewModel.userAction(user.id, "ban") }) { Text(text = "Banear") }
                        Button(onClick = { viewModel.userAction(user.id, "unban") }) { Text(text = "Desbanear") }
                    }
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        Button(onClick = { userMuteAction(viewModel, user) }) { muteButtonLabel(user) }
                        Button(onClick = { addCreditsAction(viewModel, user) }) { Text("+100") }
                        Button(onClick = { removeCreditsAction(viewModel, user) }) { Text("-100") }
                    }
                    Divider(Modifier.padding(vertical = 8.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        OutlinedButton(onClick = { showOrdersView(detailView) }) {
                            Text(text = "Ver Historial Pedidos")
                        }
                        OutlinedButton(onClick = { showRechargesView(detailView) }) {
                            Text(text = "Historial Créditos")
                        }
                    }
                }

                UserDetailView.ORDERS -> {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // This returns to INFO for the same user and does not clear the selection.
                        TextButton(onClick = { showInfoView(detailView) }) {
                            Icon(
                                Icons.AutoMirrored.Filled.ArrowBack,
                                contentDescription = "Volver"
                            )
                        }
                        Text("Movimientos de ${user.name}", fontWeight = FontWeight.Bold)
                    }
                    // An empty list shows a grey placeholder instead of an empty LazyColumn.
                    if (userOrders.isEmpty()) {
                        Text("Sin pedidos.", color = Color.Gray)
                    } else {
                        LazyColumn(modifier = Modifier.fillMaxWidth()) { userOrdersList(userOrdersState) }
                    }
                }

                UserDetailView.RECHARGES -> {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        TextButton(onClick = { showInfoView(detailView) }) {
                            Icon(
                                Icons.AutoMirrored.Filled.ArrowBack,
                                contentDescription = "Volver"
                            )
                        }
                        Text("Recargas de ${user.name}", fontWeight = FontWeight.Bold)
                    }
                    // An empty list shows a grey placeholder instead of an empty LazyColumn.
                    if (userRecharges.isEmpty()) {
                        Text("Sin recargas.", color = Color.Gray)
                    } else {
                        LazyColumn(modifier = Modifier.fillMaxWidth()) { userRechargesList(userRechargesState) }
                    }
                }
            }
        }
    }
}

private fun quickCreditsIdentifier(identifier: MutableState<String>) = identifier.value

private fun setQuickCreditsIdentifier(identifier: MutableState<String>, newValue: String) { identifier.value = newValue }

private fun quickCreditsAmount(amount: MutableState<String>) = amount.value

private fun setQuickCreditsAmount(amount: MutableState<String>, newValue: String) { amount.value = newValue }

private fun quickCreditsMessage(message: State<String?>) = message.value

private fun onQuickCreditsIdentifierChange(identifier: MutableState<String>, it: String) {
    setQuickCreditsIdentifier(identifier, it)
}

/**
 * Any text is stored unfiltered, including non-numeric input. Validation happens only when
 * assigning.
 */
private fun onQuickCreditsAmountChange(amount: MutableState<String>, it: String) {
    setQuickCreditsAmount(amount, it)
}

// An amount that does not parse is sent as 0.0
private fun onQuickCreditsAssign(
    viewModel: AdminViewModel,
    identifier: MutableState<String>,
    amount: MutableState<String>
) {
    // The identifier is passed as typed, without trimming. The amount is parsed only at this
    // point, so "12,5" (comma decimal) is also sent as 0.0, while "12.5" is sent as 12.5.
    viewModel.assignQuickCredits(
        identifier = quickCreditsIdentifier(identifier),
        amount = quickCreditsAmount(amount).toDoubleOrNull() ?: 0.0
    )
}

@Composable
fun AdminRechargesTab(viewModel: AdminViewModel) {
    val rech = viewModel.recharges.collectAsState()
    LazyColumn(Modifier.fillMaxSize().padding(16.dp)) {
        items(rechargesValue(rech)) { r ->
            Card(Modifier.fillMaxWidth().padding(vertical = 4.dp), colors = CardDefaults.cardColors(containerColor = CardBg), shape = RoundedCornerShape(8.dp)) {
                Row(Modifier.padding(16.dp).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        // A null email renders as an empty line, so the row keeps its height.
                        Text(r.userEmail ?: "", color = Color.White, fontWeight = FontWeight.Bold)
                        // The first "$" is a literal character before the template. For example,
                        // amount 50.0 with status PENDING renders "$50.0  PENDING".
                        Text("$${r.amount}  ${r.status}", color = Color.Gray)
                    }
                }
            }
        }
    }
}

/**
 * This read happens during composition, so each new recharges list recomposes the tab.
 */
private fun rechargesValue(rechargesDelegate: State<List<RechargeRequestItemAdmin>>): List<RechargeRequestItemAdmin> = rechargesDelegate.value

@Composable
fun AdminGlobalOrdersTab(viewModel: AdminViewModel) {
    val orders = viewModel.globalOrders.collectAsState()
    // An empty list shows only the placeholder and returns early, so the header line appears only
    // when there is at least one order.
    if (globalOrdersValue(orders).isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text(text = "Sin pedidos todavía.", color = Color.Gray) }
        return
    }
    LazyColumn(Modifier.fillMaxSize().padding(16.dp)) {
        item { Text(text = "Pedidos registrados de todas las universidades.", color = Color.Gray, modifier = Modifier.padding(bottom = 12.dp)) }
        items(globalOrdersValue(orders)) { item ->
            OrderHistoryCard(item, pending = false)
        }
    }
}

private fun globalOrdersValue(ordersDelegate: State<List<OrderHistoryItem>>): List<OrderHistoryItem> = ordersDelegate.value

@Composable
fun AdminSettingsTab(viewModel: AdminViewModel) {
    val settings by viewModel.settings.collectAsState()
    val message by viewModel.message.collectAsState()

    // Copied into a local val because the delegated `settings` cannot be smart-cast; after the
    // null check `current` is non-null for the rest of the body.
    val current = settings
    if (current == null) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        // Returning early shows only the spinner until the first settings arrive, so the form is
        // never built from null.
        return
    }

    // Estados para los campos de texto. Se reinicializan cada vez que cambia la referencia `current`,
    // para reflejar el valor del servidor.
    var clabe by remember(current) { mutableStateOf(current.clabe) }
    var bankName by remember(current) { mutableStateOf(current.bankName) }
    var holderName by remember(current) { mutableStateOf(current.holderName) }
    // Keyed on `current`, so every new settings object from the view model resets all fields and
    // drops unsaved edits. Numbers are held as raw text, for example "150" rather than 150.
    var minAmountText by remember(current) { mutableStateOf(current.minRechargeAmount.toString()) }

    // Control de versión (el campo `minVersionCode` fuerza actualización cuando subes este valor)
    var latestVersionCode by remember(current) { mutableStateOf(current.latestVersionCode.toString()) }
    var latestVersionName by remember(current) { mutableStateOf(current.latestVersionName) }
    var minVersionCode by remember(current) { mutableStateOf(current.minVersionCode.toString()) }
    var updateMessage by remember(current) { mutableStateOf(current.updateMessage) }
    var apkUrl by remember(current) { mutableStateOf(current.apkUrl) }

    // Scrolls, so the save button below the last field can be reached on any screen.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text("Configuración de Recargas", fontSize = 20.sp, fontWeight = FontWeight.Bold)

        OutlinedTextField(value = holderName, onValueChange = { holderName = it }, label = { Text("Titular") }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(value = clabe, onValueChange = { clabe = it }, label = { Text("CLABE") }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(value = bankName, onValueChange = { bankName = it }, label = { Text("Banco") }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(value = minAmountText, onValueChange = { minAmountText = it }, label = { Text("Monto mínimo ($)") }, modifier = Modifier.fillMaxWidth())

        HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))

        Text("Control de versión / actualización forzada", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text(
            "Si el \"versionCode\" instalado es menor al mínimo, la app se bloquea al abrir y solo deja ir a descargar la actualización.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp
        )

        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // KeyboardType.Number only picks the keyboard. Pasted or typed non-digits still reach
            // the field, and the text is passed to saveSettings unparsed.
            OutlinedTextField(
                value = latestVersionCode,
                onValueChange = { latestVersionCode = it },
                label = { Text("Última versionCode") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.weight(1f)
            )
            OutlinedTextField(
                value = latestVersionName,
                onValueChange = { latestVersionName = it },
                label = { Text("Versión (texto)") },
                modifier = Modifier.weight(1f)
            )
        }

        // Per the hint above, raising this past an installed versionCode blocks that install until
        // it updates.
        OutlinedTextField(
            value = minVersionCode,
            onValueChange = { minVersionCode = it },
            label = { Text("Versión mínima obligatoria (versionCode)") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            modifier = Modifier.fillMaxWidth()
        )

        OutlinedTextField(
            value = updateMessage,
            onValueChange = { updateMessage = it },
            label = { Text("Mensaje de actualización") },
            modifier = Modifier.fillMaxWidth()
        )

        // Left empty, the label says the GitHub Releases URL is used instead.
        OutlinedTextField(
            value = apkUrl,
            onValueChange = { apkUrl = it },
            label = { Text("URL del APK (vacío = usar la de GitHub Releases)") },
            modifier = Modifier.fillMaxWidth()
        )

        // Every field is sent on each save, including unchanged ones, so the whole settings record
        // is written at once.
        Button(
            onClick = {
                viewModel.saveSettings(
                    clabe = clabe,
                    bankName = bankName,
                    holderName = holderName,
                    minRechargeAmount = minAmountText,
                    latestVersionCode = latestVersionCode,
                    latestVersionName = latestVersionName,
                    minVersionCode = minVersionCode,
                    updateMessage = updateMessage,
                    apkUrl = apkUrl
                )
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Guardar cambios")
        }

        // Shown only while the view model holds a non-null message.
        message?.let { msg ->
            Text(msg, color = MaterialTheme.colorScheme.primary)
        }
    }
}

@Composable
fun AdminPricingTab(viewModel: AdminViewModel) {
    val services by viewModel.pricingServices.collectAsState()
    // A non-null value means the price dialog is open for that service.
    var selectedService by remember { mutableStateOf<Service?>(null) }
    var newPrice by remember { mutableStateOf("") }

    // The Unit key loads pricing once each time this tab enters composition.
    LaunchedEffect(Unit) {
        viewModel.loadPricingServices()
    }

    if (selectedService != null) {
        AlertDialog(
            onDismissRequest = { selectedService = null },
            title = { Text("Actualizar Costo") },
            text = {
                Column {
                    // Formats with two decimals, so 150.5 shows as "150.50". String.format uses
                    // the device locale, so the separator may be a comma.
                    Text("Precio Actual Base: $${"%.2f".format(selectedService?.price?.toDoubleOrNull() ?: 0.0)}")
                    Spacer(modifier = Modifier.height(16.dp))
                    OutlinedTextField(
                        value = newPrice,
                        onValueChange = { newPrice = it },
                        label = { Text("Nuevo Costo (Costo al Cliente)") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            },
            confirmButton = {
                Button(onClick = {
                    val price = newPrice.toDoubleOrNull()
                    if (price != null) {
                        // The dialog is composed only while selectedService is non-null, and it is
                        // cleared only after this call. Text that does not parse as a number sends
                        // nothing and leaves the dialog open.
                        viewModel.setServicePrice(selectedService!!.id, price)
                        // Clearing the selection closes the dialog, and resetting newPrice empties
                        // the field for the next edit.
                        selectedService = null
                        newPrice = ""
                    }
                }) {
                    Text("Guardar")
                }
            },
            dismissButton = {
                TextButton(onClick = { selectedService = null }) {
                    Text("Cancelar")
                }
            }
        )
    }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
    ) {
        // Null means the list has not loaded yet. An empty list renders no rows and no spinner.
        if (services == null) {
            item {
                CircularProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
        } else {
            // groupBy keeps categories in the order they first appear and keeps each category's
            // services in list order.
            val groupedByCategory = services!!.groupBy { it.category }
            groupedByCategory.forEach { (category, categoryServices) ->
                item {
                    Text(
                        text = category,
                        fontWeight = FontWeight.Bold,
                        fontSize = 18.sp,
                        modifier = Modifier.padding(vertical = 8.dp)
                    )
                }
                items(categoryServices) { service ->
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 4.dp),
                        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
                    ) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(16.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.SpaceBetween
                        ) {
                            // The weight lets the name column take the remaining width, so the
                            // button keeps its size next to long names.
                            Column(modifier = Modifier.weight(1f).padding(end = 8.dp)) {
                                Text(
                                    text = service.name,
                                    fontWeight = FontWeight.Bold,
                                    fontSize = 15.sp,
                                    maxLines = 2
                                )
                                Text(
                                    text = "Costo Admin: $${"%.2f".format(service.price.toDoubleOrNull() ?: 0.0)}",
                                    fontSize = 13.sp,
                                    color = Color.Gray
                                )
                            }
                            // The field is prefilled with the price text as the server sends it.
                            Button(onClick = {
                                selectedService = service
                                newPrice = service.price
                            }) {
                                Text("Editar", fontSize = 12.sp)
                            }
                        }
                    }
                }
            }
        }
    }
}

internal fun setSelectedUser(selectedUser: MutableState<AdminUser?>, user: AdminUser?) {
    selectedUser.value = user
}

internal fun setDetailView(detailView: MutableState<UserDetailView>, view: UserDetailView) {
    detailView.value = view
}

private fun userOrdersValue(userOrders: State<List<OrderHistoryItem>>): List<OrderHistoryItem> =
    userOrders.value

private fun userRechargesValue(
    userRecharges: State<List<RechargeRequestItemAdmin>>,
): List<RechargeRequestItemAdmin> = userRecharges.value

/**
 * Only the selection is cleared; detailView keeps its value. The next selection sets it back to
 * INFO.
 */
internal fun clearSelectedUser(selectedUser: MutableState<AdminUser?>) =
    setSelectedUser(selectedUser, null)

private fun userBanAction(viewModel: AdminViewModel, user: AdminUser) {
    // isBanned is compared with 1, so any other value counts as not banned. The request toggles:
    // it sends "unban" for a banned user and "ban" otherwise.
    viewModel.userAction(user.id, if (user.isBanned == 1) "unban" else "ban")
}

@Composable
private fun RowScope.banButtonLabel(user: AdminUser) {
    // This uses the same isBanned == 1 test as userBanAction, so the label always names the action
    // the button will send. Change both together.
    Text(if (user.isBanned == 1) "Desbanear" else "Banear")
}

private fun userMuteAction(viewModel: AdminViewModel, user: AdminUser) {
    // This toggles like userBanAction, using isMuted == 1 and the mute actions. Keep it in step
    // with muteButtonLabel.
    viewModel.userAction(user.id, if (user.isMuted == 1) "unmute" else "mute")
}

@Composable
private fun RowScope.muteButtonLabel(user: AdminUser) {
    Text(if (user.isMuted == 1) "Desmutear" else "Mutear")
}

private fun addCreditsAction(viewModel: AdminViewModel, user: AdminUser) {
    // Each press adds a fixed 100.0 credits. There is no amount input on this path.
    viewModel.userAction(user.id, "add_credits", amount = 100.0)
}

private fun removeCreditsAction(viewModel: AdminViewModel, user: AdminUser) {
    // Each press removes a fixed 100.0 credits, the same step as addCreditsAction.
    viewModel.userAction(user.id, "remove_credits", amount = 100.0)
}

private fun showOrdersView(detailView: MutableState<UserDetailView>) =
    setDetailView(detailView, UserDetailView.ORDERS)

private fun showRechargesView(detailView: MutableState<UserDetailView>) =
    setDetailView(detailView, UserDetailView.RECHARGES)

private fun showInfoView(detailView: MutableState<UserDetailView>) =
    setDetailView(detailView, UserDetailView.INFO)

internal fun LazyListScope.userOrdersList(
    userOrders: State<List<OrderHistoryItem>>,
) {
    val list = userOrdersValue(userOrders)
    items(list) { order ->
        OrderLineItem(order = order)
    }
}

internal fun LazyListScope.userRechargesList(
    userRecharges: State<List<RechargeRequestItemAdmin>>,
) {
    val list = userRechargesValue(userRecharges)
    items(list) { recharge ->
        RechargeLineItem(recharge = recharge)
    }
}

@Composable
fun AdminQuickCreditsTab(viewModel: AdminViewModel) {
    // remember keeps the typed text across recompositions, but it is lost when this tab leaves the
    // composition.
    val identifier = remember { mutableStateOf("") }
    val amount     = remember { mutableStateOf("") }
    val message    = viewModel.message.collectAsState()

    Column(
        modifier            = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Dar/Quitar Créditos Rápido", fontSize = 20.sp, fontWeight = FontWeight.Bold)

        OutlinedTextField(
            value         = quickCreditsIdentifier(identifier),
            onValueChange = { onQuickCreditsIdentifierChange(identifier, it) },
            modifier      = Modifier.fillMaxWidth(),
            label         = { Text("Usuario o correo") },
        )
        OutlinedTextField(
            value         = quickCreditsAmount(amount),
            onValueChange = { onQuickCreditsAmountChange(amount, it) },
            modifier      = Modifier.fillMaxWidth(),
            label         = { Text("Cantidad") },
        )

        Button(
            onClick  = { onQuickCreditsAssign(viewModel, identifier, amount) },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Aplicar") }

        // A null message draws no text.
        quickCreditsMessage(message)?.let {
            Text(it, color = MaterialTheme.colorScheme.primary)
        }
    }
}

@Composable
private fun OrderLineItem(order: OrderHistoryItem) {
    OrderHistoryCard(order, pending = false)
}

@Composable
private fun RechargeLineItem(recharge: RechargeRequestItemAdmin) {
    ListItem(
        headlineContent = { Text("$${recharge.amount}  ${recharge.status}", fontWeight = FontWeight.Bold) },
        supportingContent = { Text("${recharge.concept} · ${recharge.createdAt}") }
    )
}
