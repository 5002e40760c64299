package com.example.kiotodocumentos

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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

    Column(
        modifier = Modifier
            .fillMaxSize()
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
