package com.example.kiotodocumentos

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import com.example.kiotodocumentos.data.model.Service

@Composable
private fun AdminSettingsTab(viewModel: AdminViewModel) {
    val settings by viewModel.settings.collectAsState()
    val message by viewModel.message.collectAsState()

    var clabe by remember { mutableStateOf("") }
    var bankName by remember { mutableStateOf("") }
    var holderName by remember { mutableStateOf("") }
    var minAmount by remember { mutableStateOf("") }
    var latestVersionCode by remember { mutableStateOf("") }
    var latestVersionName by remember { mutableStateOf("") }
    var minVersionCode by remember { mutableStateOf("") }
    var updateMessage by remember { mutableStateOf("") }
    var apkUrl by remember { mutableStateOf("") }

    // Keyed on the view model, so settings load once per view model instance, not on every
    // recomposition.
    LaunchedEffect(viewModel) {
        viewModel.loadSettings()
    }

    // Runs again each time settings emits, overwriting every field with the stored values and
    // discarding unsaved edits; a null value leaves the fields as they are.
    LaunchedEffect(settings) {
        settings?.let {
            clabe = it.baseClabe
            bankName = it.bankName
            holderName = it.holderName
            // toPlainString keeps the amount out of exponent notation, so a stored 3E+2 shows as
            // "300".
            minAmount = it.minDepositAmount.toPlainString()
            latestVersionCode = it.latestVersionCode.toString()
            latestVersionName = it.latestVersionName
            minVersionCode = it.minVersionCode.toString()
            updateMessage = it.updateMessage
            apkUrl = it.apkUrl
        }
    }

    // On save, text that does not parse falls back: the minimum amount becomes 300.0 and either
    // version code becomes 1. An empty version field is one case, since the change handlers strip
    // every non-digit.
    SettingsContent(
        state = SettingsState(
            message = message,
            clabe = clabe,
            bankName = bankName,
            holderName = holderName,
            minAmount = minAmount,
            latestVersionCode = latestVersionCode,
            latestVersionName = latestVersionName,
            minVersionCode = minVersionCode,
            updateMessage = updateMessage,
            apkUrl = apkUrl
        ),
        callbacks = SettingsCallbacks(
            onClabeChange = { clabe = it },
            onBankNameChange = { bankName = it },
            onHolderNameChange = { holderName = it },
            onMinAmountChange = { minAmount = it },
            onLatestVersionCodeChange = { latestVersionCode = it.filter { c -> c.isDigit() } },
            onLatestVersionNameChange = { latestVersionName = it },
            onMinVersionCodeChange = { minVersionCode = it.filter { c -> c.isDigit() } },
            onUpdateMessageChange = { updateMessage = it },
            onApkUrlChange = { apkUrl = it },
            onSaveClick = {
                viewModel.updateSettings(
                    clabe = clabe,
                    bankName = bankName,
                    holderName = holderName,
                    minAmount = minAmount.toDoubleOrNull() ?: 300.0,
                    latestVersionCode = latestVersionCode.toIntOrNull() ?: 1,
                    latestVersionName = latestVersionName,
                    minVersionCode = minVersionCode.toIntOrNull() ?: 1,
                    updateMessage = updateMessage,
                    apkUrl = apkUrl
                )
            }
        )
    )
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
                    Text("Precio Actual Base: $${"%.2f".format(selectedService?.suggestedBasePrice ?: 0.0)}")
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
                        viewModel.updatePricingService(selectedService!!.id, price)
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
                                    text = "Costo Admin: $${"%.2f".format(service.suggestedBasePrice)}",
                                    fontSize = 13.sp,
                                    color = Color.Gray
                                )
                            }
                            // The field is prefilled with the raw Double text, so 150.0 appears as
                            // "150.0" rather than the two-decimal form shown on the card.
                            Button(onClick = {
                                selectedService = service
                                newPrice = service.suggestedBasePrice.toString()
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
