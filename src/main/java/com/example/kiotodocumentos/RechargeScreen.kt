/*
 * Drives a bank-transfer credit recharge as four steps kept in local Compose state: amount,
 * concept, receipt upload and done. Four view-model StateFlows feed the screen: bank info,
 * concept, last action and history. Two LaunchedEffects turn concept and action changes into step
 * changes. The button in the concept step and the reset in the done step change the step directly.
 * The messages for the last action show under every step. Everything above the history is one
 * LazyColumn item, and each history entry is its own row below it.
 */
package com.example.kiotodocumentos

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.kiotodocumentos.data.model.RechargeInfo
import com.example.kiotodocumentos.ui.ConceptState
import com.example.kiotodocumentos.ui.RechargeActionState
import com.example.kiotodocumentos.ui.RechargeHistoryState
import com.example.kiotodocumentos.ui.RechargeInfoState
import com.example.kiotodocumentos.ui.RechargeViewModel

/**
 * Shared by the amount step and the concept step, so the transfer details appear in both.
 */
@Composable
private fun BankData(info: RechargeInfo) {
    Text("CLABE: ${info.clabe}")
    Text("Banco: ${info.bankName}")
    Text("Titular: ${info.holderName}")
}

/**
 * Credits by bank transfer: amount, generated concept, receipt photo, done; the history below.
 */
@Composable
fun RechargeScreen(viewModel: RechargeViewModel = viewModel()) {
    // Each collectAsState recomposes the screen when its flow emits, so every branch below always
    // reflects the latest view-model state.
    val info by viewModel.infoState.collectAsState()
    val concept by viewModel.conceptState.collectAsState()
    val action by viewModel.actionState.collectAsState()
    val history by viewModel.historyState.collectAsState()
    val context = LocalContext.current
    // These are plain remember values, so they live only as long as this composable stays in the
    // composition, while the flows live in the view model.
    var step by remember { mutableStateOf(RechargeStep.AMOUNT) }
    var amount by remember { mutableStateOf("") }

    // A generated concept moves on to it; a cancelled one (back to Idle) returns to the amount.
    LaunchedEffect(concept) {
        if (concept is ConceptState.Generated && step == RechargeStep.AMOUNT) step = RechargeStep.CONCEPT
        if (concept == ConceptState.Idle && step == RechargeStep.CONCEPT) step = RechargeStep.AMOUNT
    }
    // Only the upload step moves on. A Success from cancelling arrives while in the concept step
    // and leaves the step alone; the concept going back to Idle then returns the screen to the
    // amount step.
    LaunchedEffect(action) {
        if (action is RechargeActionState.Success && step == RechargeStep.UPLOAD_PHOTO) step = RechargeStep.DONE
    }
    // This is null unless a concept exists. The picker callback then ignores the result, and
    // nothing is uploaded if the user backs out with a null uri.
    val generated = concept as? ConceptState.Generated
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null && generated != null) viewModel.uploadPhoto(generated.requestId, context.contentResolver, uri)
    }

    // The title, the current step, the action message and the history heading form a single item,
    // so they scroll together with the history rows.
    LazyColumn(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Recargar créditos", fontSize = 22.sp, fontWeight = FontWeight.Bold)
                // This is null until the bank info loads. The concept step then simply leaves the
                // bank data out.
                val bank = (info as? RechargeInfoState.Success)?.info
                when (step) {
                    RechargeStep.AMOUNT -> {
                        when (val i = info) {
                            RechargeInfoState.Loading -> CircularProgressIndicator()
                            is RechargeInfoState.Error -> Text(i.msg, color = MaterialTheme.colorScheme.error)
                            is RechargeInfoState.Success -> {
                                BankData(i.info)
                                // The first dollar sign is literal and the second starts the
                                // template, so a minimum of 150.0 renders as "Monto mínimo: $150.0
                                // MXN".
                                Text("Monto mínimo: $${i.info.minRechargeAmount} MXN")
                            }
                        }
                        OutlinedTextField(
                            amount, { amount = it }, label = { Text("Monto a recargar") },
                            singleLine = true, modifier = Modifier.fillMaxWidth()
                        )
                        // The button only checks that the text parses as a number ("500" becomes
                        // 500.0, while "" or "abc" disables it). It does not compare against the
                        // minimum, so a too-small amount comes back as the ConceptState.Error
                        // shown below.
                        Button(
                            onClick = { amount.toDoubleOrNull()?.let { viewModel.generateConcept(it) } },
                            enabled = amount.toDoubleOrNull() != null,
                            modifier = Modifier.fillMaxWidth()
                        ) { Text("Generar concepto") }
                        // Concept loading and errors are shown only in this step, next to the
                        // button that caused them.
                        when (val c = concept) {
                            ConceptState.Loading -> CircularProgressIndicator()
                            is ConceptState.Error -> Text(c.msg, color = MaterialTheme.colorScheme.error)
                            else -> {}
                        }
                    }
                    // While the concept is not Generated, this step draws nothing until the effect
                    // above moves it back to the amount step.
                    RechargeStep.CONCEPT -> if (generated != null) {
                        Text("Transfiere exactamente este monto con este concepto:")
                        Text("Concepto: ${generated.concept}", fontWeight = FontWeight.Bold)
                        Text("Ticket: ${generated.ticketNumber}")
                        Text("Monto: $${generated.amount} MXN")
                        bank?.let { BankData(it) }
                        // This only changes the local step; the server is not told anything until
                        // a photo is picked.
                        Button(onClick = { step = RechargeStep.UPLOAD_PHOTO }, modifier = Modifier.fillMaxWidth()) {
                            Text("Ya transferí: subir comprobante")
                        }
                        // Cancelling goes through the requestId of the generated concept. The
                        // return to the amount step happens in the effect above, once the concept
                        // state is Idle again.
                        OutlinedButton(onClick = { viewModel.cancelRecharge(generated.requestId) }, modifier = Modifier.fillMaxWidth()) {
                            Text("Cancelar recarga")
                        }
                    }
                    // This step has no way back. It ends only when an upload Success moves it to
                    // DONE.
                    RechargeStep.UPLOAD_PHOTO -> {
                        Text("Sube una foto del comprobante de la transferencia.")
                        // The MIME filter limits the GetContent picker to images; the chosen uri
                        // reaches pickPhoto's callback.
                        Button(onClick = { pickPhoto.launch("image/*") }, modifier = Modifier.fillMaxWidth()) {
                            Text("Elegir foto")
                        }
                    }
                    RechargeStep.DONE -> {
                        Text("¡Listo! Revisaremos tu comprobante y te acreditaremos los créditos.")
                        // Resetting the action and the concept clears the last success message and
                        // the old ticket, so a new recharge starts from a blank amount step.
                        Button(onClick = {
                            viewModel.resetAction()
                            viewModel.resetConcept()
                            amount = ""
                            step = RechargeStep.AMOUNT
                        }, modifier = Modifier.fillMaxWidth()) { Text("Nueva recarga") }
                    }
                }
                // This is outside the step switch, so a message such as the one after a cancel
                // still shows once the screen is back at the amount step.
                when (val a = action) {
                    RechargeActionState.Loading -> CircularProgressIndicator()
                    is RechargeActionState.Success -> Text(a.message, color = MaterialTheme.colorScheme.primary)
                    is RechargeActionState.Error -> Text(a.msg, color = MaterialTheme.colorScheme.error)
                    RechargeActionState.Idle -> {}
                }
                Text("Historial de recargas", fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
        }
        // Each history state adds its own LazyColumn entries. An empty Success list adds no rows
        // under the heading.
        when (val h = history) {
            RechargeHistoryState.Loading -> item { CircularProgressIndicator() }
            is RechargeHistoryState.Error -> item {
                Column {
                    Text(h.msg, color = MaterialTheme.colorScheme.error)
                    // Retrying reloads only the history; the other states stay as they are.
                    OutlinedButton(onClick = { viewModel.loadHistory() }) { Text("Reintentar") }
                }
            }
            is RechargeHistoryState.Success -> items(h.items) { r ->
                Text("${r.createdAt} · $${r.amount} · ${r.status} · ${r.concept}")
            }
        }
    }
}
