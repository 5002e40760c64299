/*
 * Shows the user's account screen, built from the state flows of AccountViewModel. A spinner is
 * shown until account info arrives. After that, a lazy list shows the credits balance, the user
 * data, an editable WhatsApp auto-send setting, the latest view-model message and the recharge
 * request history. Each change goes through view-model calls. The edit dialog works in two steps:
 * requestUpdate sends the new email and password. When the view model's otpRequested flag turns
 * true, the same dialog switches to an OTP field and calls confirmUpdate. The dialog opens and
 * closes through the local showEditDialog flag.
 */
package com.example.kiotodocumentos

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.kiotodocumentos.ui.theme.FadeSlideIn
import com.example.kiotodocumentos.ui.theme.GlassCard
import com.example.kiotodocumentos.ui.theme.kiotoGradient
import java.util.Locale

@Composable
fun AccountScreen(
    viewModel: AccountViewModel = viewModel()
) {
    val accountInfo by viewModel.accountInfo.collectAsState()
    val rechargeHistory by viewModel.rechargeHistory.collectAsState()
    val message by viewModel.message.collectAsState()
    // Loading is inferred only from accountInfo being null. No separate flag exists, so if the
    // account never arrives, the spinner stays.
    val isLoading = accountInfo == null

    var showEditDialog by remember { mutableStateOf(false) }
    val otpRequested by viewModel.otpRequested.collectAsState()

    message?.let {
        LaunchedEffect(it) {
            // Opcional: Mostrar Snackbar o Toast, pero Text es suficiente
        }
    }

    if (isLoading) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        // Returning early skips everything below, including the edit dialog, so nothing else
        // composes while loading.
        return
    }

    // The non-null assertion holds because the null case has already returned above in this same
    // composition.
    val info = accountInfo!!
    FadeSlideIn {
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            item {
                Text("Mi Cuenta", fontSize = 24.sp, fontWeight = FontWeight.Bold)
            }

            // --- Tarjeta de Crédito y Datos ---

            // Tarjeta principal de Créditos
            item {
                Box(
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(kiotoGradient)
                ) {
                    Column(
                        modifier = Modifier.padding(24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text("Créditos Disponibles", color = Color.White.copy(alpha = 0.85f))
                        Text(
                            text = "$${String.format("%.2f", info.credits)} MXN",
                            color = Color.White,
                            fontSize = 32.sp,
                            fontWeight = FontWeight.ExtraBold
                        )
                    }
                }
            }

            // --- Tarjeta Datos de Usuario y Modificación ---
            item {
                GlassCard {

                    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.Top
                        ) {
                            Text("Datos de Usuario", fontWeight = FontWeight.Bold)
                            // Only sets the flag. The dialog itself is composed at the end of this
                            // function, outside the LazyColumn.
                            IconButton(onClick = { showEditDialog = true }, modifier = Modifier.size(24.dp)) {
                                Icon(Icons.Default.Edit, contentDescription = "Editar Datos")
                            }
                        }
                        HorizontalDivider()
                        Text("Nombre: ${info.name}")
                        Text("Teléfono: ${info.phone}")
                        Text("Correo: ${info.email ?: "No configurado"}")
                        // Locale.ROOT keeps the uppercase form independent of the device language,
                        // such as the Turkish dotted i.
                        Text("Rol: ${info.role.uppercase(Locale.ROOT)}", color = MaterialTheme.colorScheme.secondary)
                    }

                }
            }

            // --- Tarjeta de Envío Automático de PDFs ---
            item {
                val autoSendEnabled by viewModel.autoSendEnabled.collectAsState()
                val autoSendNumber by viewModel.autoSendNumber.collectAsState()
                // Both drafts are keyed to the stored values. When the view model emits a new
                // number or enabled flag, the local draft is reset to match. localError is not
                // keyed, so it survives those resets.
                var localNumber by remember(autoSendNumber) { mutableStateOf(autoSendNumber) }
                var switchIntent by remember(autoSendEnabled) { mutableStateOf(autoSendEnabled) }
                var localError by remember { mutableStateOf<String?>(null) }

                GlassCard {
                    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text("Envío automático por WhatsApp", fontWeight = FontWeight.Bold)
                                Text(
                                    "Te lo mandamos solo en cuanto tu pedido quede listo.",
                                    fontSize = 12.sp,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            }
                            // The switch shows the user's intent, not the stored value. Turning it
                            // on with a blank number only shows an error and stays on locally
                            // without calling the view model. The mismatch with autoSendEnabled
                            // then reveals the save button. Turning it off saves right away with
                            // the current draft number.
                            Switch(
                                checked = switchIntent,
                                onCheckedChange = { newIntent ->
                                    switchIntent = newIntent
                                    localError = null
                                    if (newIntent) {
                                        if (localNumber.isBlank()) {
                                            localError = "Escribe tu número de WhatsApp para activarlo"
                                        } else {
                                            viewModel.setAutoSend(true, localNumber)
                                        }
                                    } else {
                                        viewModel.setAutoSend(false, localNumber)
                                    }
                                }
                            )
                        }
                        // The number field is shown while the switch is on or a number has been
                        // typed. With the switch off and the field cleared, it disappears.
                        if (switchIntent || localNumber.isNotBlank()) {
                            OutlinedTextField(
                                value = localNumber,
                                onValueChange = { newVal ->
                                    localNumber = newVal.filter { it.isDigit() }
                                    localError = null
                                },
                                label = { Text("Número de WhatsApp (MX, solo dígitos)") },
                                placeholder = { Text("10 dígitos") },
                                modifier = Modifier.fillMaxWidth(),
                                singleLine = true
                            )
                            // The save button appears only when the draft number or switch differs
                            // from what the view model last reported.
                            if (localNumber != autoSendNumber || switchIntent != autoSendEnabled) {
                                Button(
                                    onClick = {
                                        if (localNumber.isBlank()) {
                                            localError = "Escribe tu número de WhatsApp para activarlo"
                                        } else {
                                            // Saves both the switch intent and the number. If the
                                            // view model then emits the same values, the button
                                            // hides because the drafts equal the stored state
                                            // again.
                                            viewModel.setAutoSend(switchIntent, localNumber)
                                        }
                                    }
                                ) {
                                    Text("Guardar cambios")
                                }
                            }
                        }
                        // The error stays until the switch or text changes. Both of those clear it
                        // before re-validating.
                        localError?.let {
                            Text(it, fontSize = 12.sp, color = MaterialTheme.colorScheme.error)
                        }
                    }
                }
            }

            if (message != null) {
                item {
                    // message is a delegated state property, so the compiler cannot smart-cast it
                    // inside the lambda. The assertion relies on the null check just above.
                    Text(message!!, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
                }
            }

            // --- Historial de Recargas ---
            item {
                Text("Historial de Solicitudes de Recarga", fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }

            // An empty history shows a single placeholder row instead of the list.
            if (rechargeHistory.isEmpty()) {
                item {
                    Text("No hay solicitudes de recarga.", color = Color.Gray)
                }
            } else {
                // The index is ignored, and no item key is given, so rows are identified by
                // position.
                itemsIndexed(rechargeHistory) { _, request ->
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
                    ) {
                        Row(
                            Modifier.padding(12.dp).fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.SpaceBetween
                        ) {
                            Column {
                                Text("Fecha: ${request.createdAt}")
                                // Only the exact string "Aprobado" is shown in green. Every other
                                // status, including any pending one, uses the error color.
                                Text("Estado: ${request.status}", color = if (request.status == "Aprobado") Color(0xFF2E7D32) else MaterialTheme.colorScheme.error)
                            }
                            Text("$${String.format("%.2f", request.amount)} MXN", fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }
    }

    // --- Diálogo de Edición de Datos ---
    if (showEditDialog) {
        // These states are remembered inside the if, so they are dropped when the dialog closes.
        // Reopening starts over with the current email prefilled and the password and OTP empty.
        var emailInput by remember { mutableStateOf(info.email ?: "") }
        var passwordInput by remember { mutableStateOf("") }
        var otpInput by remember { mutableStateOf("") }

        AlertDialog(
            onDismissRequest = { showEditDialog = false; viewModel.clearMessage() },
            title = { Text("Modificar Datos de Cuenta (Requiere OTP)") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Which step is shown depends on the view model's otpRequested, not on local
                    // state. The dialog stays on the OTP step until the view model resets that
                    // flag.
                    if (!otpRequested) {
                        OutlinedTextField(value = emailInput, onValueChange = { emailInput = it }, label = { Text("Nuevo Correo Electrónico") })
                        OutlinedTextField(
                            value = passwordInput,
                            onValueChange = { passwordInput = it },
                            label = { Text("Nueva Contraseña (Opcional)") },
                            visualTransformation = PasswordVisualTransformation()
                        )
                    } else {
                        // The phone comes from the loaded account info, not from any field in the
                        // dialog.
                        Text("Se envió un código por WhatsApp al ${info.phone}.")
                        OutlinedTextField(value = otpInput, onValueChange = { otpInput = it }, label = { Text("Código OTP") })
                    }
                }
            },
            confirmButton = {
                Button(onClick = {
                    if (!otpRequested) {
                        // Blank fields are passed as null, so an empty password or cleared email
                        // is sent as no value rather than an empty string.
                        viewModel.requestUpdate(emailInput.ifBlank { null }, passwordInput.ifBlank { null })
                    } else {
                        // The email and password typed in the first step are still held in the
                        // remembered state, so they are sent again together with the OTP.
                        viewModel.confirmUpdate(otpInput, emailInput.ifBlank { null }, passwordInput.ifBlank { null })
                        // The dialog closes right after calling confirmUpdate without waiting for
                        // it to finish. Any result appears only through the message shown in the
                        // list.
                        showEditDialog = false
                    }
                }) {
                    // The button label follows the same otpRequested flag that selects which
                    // confirm action runs.
                    Text(if (!otpRequested) "Solicitar Código" else "Confirmar")
                }
            },
            dismissButton = {
                TextButton(onClick = { showEditDialog = false; viewModel.clearMessage() }) {
                    Text("Cancelar")
                }
            }
        )
    }
}
