/*
 * Hosts the signed-in user's area. MainDashboard draws a modal drawer and a top bar, keeps the
 * chosen DrawerDestination, and renders that destination's screen under its own
 * ViewModelStoreOwner. openDrawer and closeDrawer are suspend wrappers that the drawer callbacks
 * launch in the remembered coroutine scope. ServicesScreen fetches the catalogue straight from the
 * API when it is composed, then lets the user order a chosen service by CURP through
 * OrderViewModel and query that order's status.
 */
package com.example.kiotodocumentos

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.kiotodocumentos.data.model.Service
import com.example.kiotodocumentos.data.remote.RetrofitClient
import com.example.kiotodocumentos.ui.OrderStatusUiState
import com.example.kiotodocumentos.ui.OrderUiState
import com.example.kiotodocumentos.ui.OrderViewModel
import kotlinx.coroutines.launch

/**
 * DrawerState.open suspends until the opening animation ends, so callers must launch this in a
 * coroutine; the menu button uses the scope remembered in MainDashboard.
 */
internal suspend fun openDrawer(drawerState: DrawerState) {
    drawerState.open()
}

/**
 * Suspends until the drawer has closed, so code after it in the same coroutine runs only then.
 */
internal suspend fun closeDrawer(drawerState: DrawerState) {
    drawerState.close()
}

/**
 * The user's main screen: a drawer with the DrawerDestination entries and logout. Each visit to a
 * destination gets its own view models, cleared when it is left, so its data loads fresh.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainDashboard(onLogout: () -> Unit) {
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    // Starts at SERVICES each time MainDashboard enters composition; remember keeps the choice
    // across recompositions but not after this screen is left.
    var destination by remember { mutableStateOf(DrawerDestination.SERVICES) }

    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet {
                Text("Kioto Documentos", fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(24.dp))
                // The values() order is the drawer order; picking an entry changes destination at
                // once and closes the drawer in the background.
                DrawerDestination.values().forEach { entry ->
                    NavigationDrawerItem(
                        label = { Text(entry.title) },
                        selected = entry == destination,
                        onClick = {
                            destination = entry
                            scope.launch { closeDrawer(drawerState) }
                        },
                        modifier = Modifier.padding(horizontal = 12.dp)
                    )
                }
                NavigationDrawerItem(
                    label = { Text("Cerrar sesión") },
                    selected = false,
                    onClick = { scope.launch { closeDrawer(drawerState); onLogout() } },
                    modifier = Modifier.padding(horizontal = 12.dp)
                )
            }
        }
    ) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text(destination.title) },
                    navigationIcon = {
                        IconButton(onClick = { scope.launch { openDrawer(drawerState) } }) {
                            Icon(Icons.Default.Menu, contentDescription = "Menú")
                        }
                    }
                )
            }
        ) { padding ->
            val owner = remember(destination) {
                // A fresh ViewModelStore for each destination value: remember keyed on destination
                // builds a new owner whenever the user switches entries.
                object : ViewModelStoreOwner { override val viewModelStore = ViewModelStore() }
            }
            // When destination changes, the old owner leaves this effect and onDispose clears its
            // store, which calls onCleared on every view model in it; the same happens when the
            // dashboard leaves composition.
            DisposableEffect(owner) { onDispose { owner.viewModelStore.clear() } }
            Box(Modifier.padding(padding).fillMaxSize()) {
                // The screens below call viewModel() with no explicit owner, so through this
                // provider they get instances from the destination's store instead of the
                // activity's.
                CompositionLocalProvider(LocalViewModelStoreOwner provides owner) {
                    // The when is exhaustive over DrawerDestination, so a new enum entry needs a
                    // branch here before the code compiles.
                    when (destination) {
                        DrawerDestination.SERVICES -> ServicesScreen()
                        DrawerDestination.HISTORY -> OrderHistoryScreen()
                        DrawerDestination.ACCOUNT -> AccountScreen()
                        DrawerDestination.RECHARGE -> RechargeScreen()
                    }
                }
            }
        }
    }
}

/**
 * The catalogue grouped by category; a chosen service is ordered by CURP and its status watched.
 */
@Composable
fun ServicesScreen(viewModel: OrderViewModel = viewModel()) {
    // null means the catalogue is still loading; a set loadError takes precedence over it.
    var services by remember { mutableStateOf<List<Service>?>(null) }
    var loadError by remember { mutableStateOf<String?>(null) }
    // The chosen service switches the screen from the list to the order form; setting it back to
    // null returns to the list.
    var selected by remember { mutableStateOf<Service?>(null) }
    var curp by remember { mutableStateOf("") }
    val uiState by viewModel.uiState.collectAsState()
    val statusState by viewModel.statusState.collectAsState()

    // Keyed on Unit, the load runs once per entry into composition; there is no retry button, but
    // each visit to this destination composes the screen anew and loads again.
    LaunchedEffect(Unit) {
        try {
            val response = RetrofitClient.apiService.getServices()
            // A success with no body becomes an empty list, which shows no categories; a failed
            // code becomes a message carrying it, e.g. Error 500 cargando servicios.
            if (response.isSuccessful) services = response.body().orEmpty()
            else loadError = "Error ${response.code()} cargando servicios"
        } catch (e: Exception) {
            loadError = e.localizedMessage ?: "Error de red"
        }
    }

    // Local copy so the delegated state can be smart-cast to a non-null Service in the form below.
    val service = selected
    if (service == null) {
        LazyColumn(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            val list = services
            // Checked in order: error first, then loading, then the grouped list.
            when {
                loadError != null -> item { Text(loadError!!, color = MaterialTheme.colorScheme.error) }
                list == null -> item { CircularProgressIndicator() }
                else -> list.groupBy { it.category }.forEach { (category, inCategory) ->
                    item { Text(category, fontSize = 18.sp, fontWeight = FontWeight.Bold) }
                    // groupBy lists categories in order of first appearance and keeps the API
                    // order inside each, e.g. services A in X, B in Y, C in X give X: A, C and
                    // then Y: B.
                    items(inCategory) { item ->
                        Card(onClick = { selected = item }, modifier = Modifier.fillMaxWidth()) {
                            Column(Modifier.padding(16.dp)) {
                                Text(item.name, fontWeight = FontWeight.Bold)
                                // The first $ is literal and the second starts the template, so a
                                // price of 150 shows as $150 MXN followed by the estimated time.
                                Text("$${item.price} MXN · ${item.estimatedTime}", color = MaterialTheme.colorScheme.secondary)
                            }
                        }
                    }
                }
            }
        }
        // Early return: the order form below is composed only while a service is selected.
        return
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(service.name, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text("Requisitos: ${service.requirement}")
        Text("Horario: ${service.schedule}")
        Text("Costo: $${service.price} MXN · Entrega: ${service.estimatedTime}")
        // Letters are uppercased as they are typed; surrounding spaces are removed only by trim
        // when the value is sent.
        OutlinedTextField(
            curp, { curp = it.uppercase() }, label = { Text("CURP") }, singleLine = true, modifier = Modifier.fillMaxWidth()
        )
        // Disabled while the order call is Loading, so a second tap cannot start another
        // createOrder until the first one ends.
        Button(
            onClick = { viewModel.createOrder(service.id, curp.trim()) },
            enabled = uiState != OrderUiState.Loading,
            modifier = Modifier.fillMaxWidth()
        ) { Text("Solicitar documento") }
        // The order result and the status query have separate states, so both can show at once
        // below the button.
        when (val state = uiState) {
            OrderUiState.Loading -> CircularProgressIndicator()
            is OrderUiState.Success -> Text(state.response.message, fontWeight = FontWeight.Bold)
            is OrderUiState.Error -> Text(state.errorMsg, color = MaterialTheme.colorScheme.error)
            OrderUiState.Idle -> {}
        }
        // A monitoring flag adds a note that the status is still being refreshed; NotFound means
        // the query matched no order for the CURP.
        when (val status = statusState) {
            OrderStatusUiState.Loading -> Text("Consultando estatus…")
            is OrderStatusUiState.Found -> Text(
                "Estatus: ${status.order.status}" + if (status.monitoring) " (actualizando…)" else "",
                color = MaterialTheme.colorScheme.primary
            )
            OrderStatusUiState.NotFound -> Text("No encontramos una orden con esa CURP")
            is OrderStatusUiState.Error -> Text(status.errorMsg, color = MaterialTheme.colorScheme.error)
            OrderStatusUiState.Idle -> {}
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The status query uses the CURP currently in the field, which may differ from the one
            // that was ordered.
            OutlinedButton(onClick = { viewModel.checkOrderStatus(curp.trim()) }) { Text("Consultar estatus") }
            // resetOrder clears the view model's order state and the list shows again; the
            // catalogue stays in remembered state, so it is not fetched again.
            TextButton(onClick = { viewModel.resetOrder(); selected = null; curp = "" }) { Text("Nueva solicitud") }
        }
    }
}
