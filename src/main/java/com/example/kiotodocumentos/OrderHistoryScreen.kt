/*
 * Lists the user's past orders from OrderHistoryViewModel, with actions on each order's document.
 * OrderHistoryCard draws one order and takes a slot for buttons. OrderHistoryScreen downloads a
 * document through DocumentManager before opening or sharing it. It also sends a document through
 * the API to a WhatsApp number remembered in DocumentPrefs. busyId, notice and whatsAppFor are
 * screen-local state shared by the buttons, the dialog and the coroutines they launch.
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.kiotodocumentos.data.model.OrderHistoryItem
import com.example.kiotodocumentos.data.remote.DocumentManager
import com.example.kiotodocumentos.data.remote.DocumentPrefs
import com.example.kiotodocumentos.data.remote.RetrofitClient
import com.example.kiotodocumentos.data.remote.SendDocumentWhatsAppRequest
import com.example.kiotodocumentos.ui.OrderHistoryUiState
import com.example.kiotodocumentos.ui.OrderHistoryViewModel
import kotlinx.coroutines.launch
import java.io.File

/**
 * One order; pending shows that an action on its document is under way.
 */
@Composable
fun OrderHistoryCard(item: OrderHistoryItem, pending: Boolean, actions: @Composable () -> Unit = {}) {
    // Text comes from the item as is; the actions slot is drawn last, below any progress bar.
    Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(item.serviceTitle, fontWeight = FontWeight.Bold)
            Text("CURP: ${item.curp}")
            // Status is matched by exact string: Success and Rejected get their own colours, and
            // any other value gets the secondary colour.
            val statusColor = when (item.status) {
                "Success" -> Color(0xFF2E7D32)
                "Rejected" -> MaterialTheme.colorScheme.error
                else -> MaterialTheme.colorScheme.secondary
            }
            Text("Estatus: ${item.status}", color = statusColor, fontWeight = FontWeight.Bold)
            // Comments show only when the item has them.
            item.comments?.let { Text(it) }
            // A literal $ before the price, then the currency and the creation date exactly as the
            // item carries them.
            Text("$${item.price} ${item.currency} · ${item.createdAt}", fontSize = 12.sp, color = Color.Gray)
            if (pending) LinearProgressIndicator(Modifier.fillMaxWidth())
            actions()
        }
    }
}

/**
 * Returns a text for the notice instead of throwing. That is the server's message, or Error with
 * the code when the body or its message is missing (e.g. Error 500 enviando el documento), or the
 * exception's message.
 */
private suspend fun sendDocumentWhatsApp(orderId: Long, number: String): String = try {
    val response = RetrofitClient.apiService.sendDocumentWhatsApp(SendDocumentWhatsAppRequest(orderId, number))
    response.body()?.message ?: "Error ${response.code()} enviando el documento"
} catch (e: Exception) {
    e.localizedMessage ?: "Error de red"
}

@Composable
fun OrderHistoryScreen(viewModel: OrderHistoryViewModel = viewModel()) {
    val state by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds a single id, so only the card whose download started last shows the progress bar.
    var busyId by remember { mutableStateOf<Long?>(null) }
    // Text of the last download failure or WhatsApp send, shown at the top of the list.
    var notice by remember { mutableStateOf<String?>(null) }
    // Non-null while the WhatsApp dialog is open for that order.
    var whatsAppFor by remember { mutableStateOf<OrderHistoryItem?>(null) }

    // Downloads the order's PDF, then hands the file on.
    fun withDocument(item: OrderHistoryItem, use: (File) -> Unit) {
        // Orders without documentUrl return at once; the buttons that call this appear only when
        // it is set.
        val url = item.documentUrl ?: return
        // Set before the coroutine starts, so the bar shows on the next recomposition, before the
        // download ends.
        busyId = item.id
        scope.launch {
            // download yields a Result: on success the notice is cleared and the file goes to use;
            // on failure its message, or a fixed text, becomes the notice.
            DocumentManager.download(context, url, "${item.serviceTitle} ${item.curp}")
                .onSuccess { notice = null; use(it) }
                .onFailure { notice = it.localizedMessage ?: "No se pudo descargar el documento" }
            // Runs after either outcome and hides the progress bar.
            busyId = null
        }
    }

    // Loading and Error fill the screen; only Success shows the list and the notice.
    when (val s = state) {
        OrderHistoryUiState.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        is OrderHistoryUiState.Error -> Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(s.errorMsg, color = MaterialTheme.colorScheme.error)
            // Retry asks the view model to load the history again.
            Button(onClick = { viewModel.loadHistory() }) { Text("Reintentar") }
        }
        is OrderHistoryUiState.Success -> LazyColumn(Modifier.fillMaxSize().padding(16.dp)) {
            // The notice is the first list item, above the orders.
            notice?.let { item { Text(it, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold) } }
            if (s.orders.isEmpty()) item { Text("Aún no tienes pedidos.", color = Color.Gray) }
            items(s.orders) { order ->
                OrderHistoryCard(order, pending = busyId == order.id) {
                    // Abrir, Compartir and WhatsApp appear only for orders that have a document.
                    if (order.documentUrl != null) {
                        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            // Abrir and Compartir both download first through withDocument, then
                            // pass the file on to DocumentManager.
                            TextButton(onClick = { withDocument(order) { DocumentManager.openExternally(context, it) } }) { Text("Abrir") }
                            TextButton(onClick = { withDocument(order) { DocumentManager.shareFile(context, it) } }) { Text("Compartir") }
                            // WhatsApp only opens the dialog; the send happens from its confirm
                            // button.
                            TextButton(onClick = { whatsAppFor = order }) { Text("WhatsApp") }
                        }
                    }
                }
            }
        }
    }

    // Drawn after the when, so the dialog shows over any state while whatsAppFor is set.
    whatsAppFor?.let { order ->
        var number by remember(order) { mutableStateOf(DocumentPrefs.getSavedWhatsAppNumber().orEmpty()) }
        // The field starts from the saved number, remembered per order, and keeps only the digits
        // typed. Confirm saves the number, closes the dialog and then sends; the returned text,
        // success or failure, becomes the notice. Dismiss and Cancel only close the dialog.
        AlertDialog(
            onDismissRequest = { whatsAppFor = null },
            title = { Text("Enviar por WhatsApp") },
            text = {
                OutlinedTextField(
                    number, { value -> number = value.filter { it.isDigit() } },
                    label = { Text("Número de WhatsApp") }, singleLine = true
                )
            },
            confirmButton = {
                Button(onClick = {
                    DocumentPrefs.setSavedWhatsAppNumber(number)
                    whatsAppFor = null
                    scope.launch { notice = sendDocumentWhatsApp(order.id, number) }
                }) { Text("Enviar") }
            },
            dismissButton = { TextButton(onClick = { whatsAppFor = null }) { Text("Cancelar") } }
        )
    }
}
