/*
 * A country dial-code picker: a fixed list of countries, each with a flag and dial code, a button
 * that shows the current choice, and a searchable dialog of matches. The button keeps a local flag
 * that opens the dialog. Picking a row hands that country to the caller's onSelect and then closes
 * the dialog, while Cerrar or dismissing only closes it. The caller holds the selected value; the
 * field only displays it and reports new picks.
 */
package com.example.kiotodocumentos

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Several entries share dial code "1", so a dial code alone does not identify one country; the
 * order here is the order the dialog lists them in.
 */
val COUNTRY_CODES: List<CountryCode> =
    listOf(
        CountryCode("México", "🇲🇽", "52"),
        CountryCode("Estados Unidos", "🇺🇸", "1"),
        CountryCode("Canadá", "🇨🇦", "1"),
        CountryCode("Guatemala", "🇬🇹", "502"),
        CountryCode("Belice", "🇧🇿", "501"),
        CountryCode("Honduras", "🇭🇳", "504"),
        CountryCode("El Salvador", "🇸🇻", "503"),
        CountryCode("Nicaragua", "🇳🇮", "505"),
        CountryCode("Costa Rica", "🇨🇷", "506"),
        CountryCode("Panamá", "🇵🇦", "507"),
        CountryCode("Cuba", "🇨🇺", "53"),
        CountryCode("República Dominicana", "🇩🇴", "1"),
        CountryCode("Colombia", "🇨🇴", "57"),
        CountryCode("Venezuela", "🇻🇪", "58"),
        CountryCode("Ecuador", "🇪🇨", "593"),
        CountryCode("Perú", "🇵🇪", "51"),
        CountryCode("Bolivia", "🇧🇴", "591"),
        CountryCode("Chile", "🇨🇱", "56"),
        CountryCode("Argentina", "🇦🇷", "54"),
        CountryCode("Uruguay", "🇺🇾", "598"),
        CountryCode("Paraguay", "🇵🇾", "595"),
        CountryCode("Brasil", "🇧🇷", "55"),
        CountryCode("España", "🇪🇸", "34"),
        CountryCode("Puerto Rico", "🇵🇷", "1"),
    )

@Composable
fun CountryCodeField(
    selected: CountryCode,
    onSelect: (CountryCode) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Plain remember keeps this flag across recompositions but not across configuration changes,
    // so an open dialog closes then.
    var showDialog by remember { mutableStateOf(false) }

    OutlinedButton(onClick = { showDialog = true }, modifier = modifier) {
        Text("${selected.flag} +${selected.dialCode}")
    }

    if (showDialog) {
        // The pick is reported before the dialog is closed.
        CountryCodeDialog(
            onDismiss = { showDialog = false },
            onSelect = {
                onSelect(it)
                showDialog = false
            },
        )
    }
}

@Composable
private fun CountryCodeDialog(onDismiss: () -> Unit, onSelect: (CountryCode) -> Unit) {
    // The dialog leaves composition when closed, so the search text starts empty each time it
    // opens.
    var query by remember { mutableStateOf("") }
    val filtered =
        remember(query) {
            // Match by country name, or by dial code using only the digits typed
            val qDigits = query.filter { it.isDigit() }
            // An empty query matches every country, since any name contains "". Typing "+50" gives
            // qDigits "50", which matches no name but matches dial codes 501 through 507.
            COUNTRY_CODES.filter { c ->
                c.name.contains(query, ignoreCase = true) ||
                    (qDigits.isNotEmpty() && c.dialCode.contains(qDigits))
            }
        }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Cerrar") } },
        title = { Text("Código de país") },
        text = {
            Column(modifier = Modifier.height(420.dp)) {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    label = { Text("Buscar país") },
                )
                Spacer(modifier = Modifier.height(8.dp))

                // Weight gives the list whatever height is left in the fixed 420dp column below
                // the field and spacer, so long results scroll inside the dialog.
                LazyColumn(modifier = Modifier.weight(1f)) {
                    items(filtered) { country ->
                        Text(
                            text = "${country.name} (+${country.dialCode})",
                            modifier =
                                Modifier.clickable { onSelect(country) }
                        )
                    }
                }
            }
        },
    )
}
