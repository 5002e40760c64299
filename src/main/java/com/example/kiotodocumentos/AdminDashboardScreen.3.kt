package com.example.kiotodocumentos

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.kiotodocumentos.data.remote.AdminUser

@Composable
fun AdminUsersTab(viewModel: AdminViewModel) {
    val usersList by viewModel.users.collectAsState()
    // The selection lives in remember, not rememberSaveable, so it is lost when the activity is
    // recreated and the list shows again.
    val selectedUser = remember { mutableStateOf<AdminUser?>(null) }
    // Nested state for user detail view
    val detailView = remember { mutableStateOf(UserDetailView.INFO) }
    val userOrders by viewModel.userOrders.collectAsState()
    val userRecharges by viewModel.userRecharges.collectAsState()
    // The detail view reads this captured user, the one that was tapped in the list.
    val user = selectedUser.value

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
                    user.userType == "ADMIN" -> Color(0xFFFFF9C4) // Light yellow for admin
                    user.isBanned == 1 -> Color(0xFFFFEBEE) // Light red for banned
                    else -> Color.White
                }

                Card(
                    modifier = Modifier
                        .padding(vertical = 4.dp)
                        .fillMaxWidth()
                        .clickable(enabled = user.userType != "ADMIN") { // Disable click for admin card
                            if (user.userType != "ADMIN") {
                                selectedUser.value = user
                                // Reset detail view when selecting a new user
                                detailView.value = UserDetailView.INFO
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
                            if (user.userType != "ADMIN") {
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
            Button(onClick = { selectedUser.value = null }) { Text("Volver a Lista") }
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
                            onClick = { viewModel.banOrUnbanUser(user) },
                        ) { Text(if (user.isBanned == 1) "Desbanear" else "Banear") }
                        // Delete Button
                        Button(onClick = { viewModel.deleteUser(user) }) { Text("Eliminar Usuario") }
                    }
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // These buttons set the state directly, whatever the current flag, while
                        // the button above toggles it.
                        Button(onClick = { viewModel.banUser(user) }) { Text(text = "Banear") }
                        Button(onClick = { viewModel.unbanUser(user) }) { Text(text = "Desbanear") }
                    }
                    Divider(Modifier.padding(vertical = 8.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        OutlinedButton(onClick = { detailView.value = UserDetailView.ORDERS }) {
                            Text(text = "Ver Historial Pedidos")
                        }
                        OutlinedButton(onClick = { detailView.value = UserDetailView.RECHARGES }) {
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
                        TextButton(onClick = { detailView.value = UserDetailView.INFO }) {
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
                        LazyColumn(modifier = Modifier.fillMaxWidth()) {
                            // Items have no key and are shown with toString(), so the text depends
                            // on how the item type formats itself.
                            items(userOrders) { order ->
                                Text(order.toString())
                            }
                        }
                    }
                }

                UserDetailView.RECHARGES -> {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        TextButton(onClick = { detailView.value = UserDetailView.INFO }) {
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
                        LazyColumn(modifier = Modifier.fillMaxWidth()) {
                            items(userRecharges) { recharge ->
                                Text(recharge.toString())
                            }
                        }
                    }
                }
            }
        }
    }
}
