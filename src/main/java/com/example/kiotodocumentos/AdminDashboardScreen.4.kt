package com.example.kiotodocumentos

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.kiotodocumentos.data.model.OrderHistoryItem
import com.example.kiotodocumentos.data.remote.RechargeRequestItemAdmin

private fun quickCreditsIdentifier(identifier: MutableState<String>) = identifier.value

private fun setQuickCreditsIdentifier(identifier: MutableState<String>, newValue: String) { identifier.value = newValue }

private fun quickCreditsAmount(amount: MutableState<String>) = amount.value

private fun setQuickCreditsAmount(amount: MutableState<String>, newValue: String) { amount.value = newValue }

private fun quickCreditsMessage(message: State<String>) = message.value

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
                        Text(r.studentEmail ?: "", color = Color.White, fontWeight = FontWeight.Bold)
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
