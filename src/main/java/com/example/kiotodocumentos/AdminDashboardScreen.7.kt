package com.example.kiotodocumentos

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.kiotodocumentos.data.model.Service

/**
 * Lists services and lets the admin edit one price at a time through a dialog.
 */
@Composable
fun AdminPricingTab(viewModel: AdminViewModel) {
    val services by viewModel.services.collectAsState()
    var selectedService by remember { mutableStateOf<Service?>(null) }
    var newPrice by remember { mutableStateOf("") }

    // Diálogo para editar el precio del servicio seleccionado
    if (selectedService != null) {
        // Tapping outside or pressing back clears the selection like Cancel, so nothing is saved.
        AlertDialog(
            onDismissRequest = { selectedService = null },
            text = {
                Column {
                    // The dialog is only composed while selectedService is non-null, so the !!
                    // here holds.
                    Text(selectedService!!.name)
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        value = newPrice,
                        onValueChange = { newPrice = it },
                        label = { Text(stringResource(R.string.admin_new_price)) }
                    )
                }
            },
            confirmButton = {
                Button(onClick = {
                    val price = newPrice.toDoubleOrNull()
                    if (price != null) viewModel.setServicePrice(selectedService!!.id, price)
                    selectedService = null
                }) { Text(stringResource(R.string.save)) }
            },
            dismissButton = {
                TextButton(onClick = {
                    selectedService = null
                }) { Text(stringResource(R.string.cancel)) }
            }
        )
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The header is a list item so it scrolls with the services.
        item {
            Text(
                stringResource(R.string.admin_pricing),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold
            )
        }
        items(services) { service ->
            Text(
                service.name,
                modifier = Modifier.fillMaxWidth().clickable {
                    selectedService = service
                    // Clears text left from an earlier edit; the field starts empty rather than
                    // showing the current price.
                    newPrice = ""
                }
            )
        }
    }
}
