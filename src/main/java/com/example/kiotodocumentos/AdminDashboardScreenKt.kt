package com.example.kiotodocumentos

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.kiotodocumentos.data.model.OrderHistoryItem
import com.example.kiotodocumentos.data.remote.AdminUser
import com.example.kiotodocumentos.data.remote.RechargeRequestItemAdmin

private fun usersValue(users: State<List<AdminUser>>): List<AdminUser> = users.value

private fun selectedUserValue(selectedUser: MutableState<AdminUser?>): AdminUser? =
    selectedUser.value

internal fun setSelectedUser(selectedUser: MutableState<AdminUser?>, user: AdminUser?) {
    selectedUser.value = user
}

private fun detailViewValue(detailView: MutableState<UserDetailView>): UserDetailView =
    detailView.value

internal fun setDetailView(detailView: MutableState<UserDetailView>, view: UserDetailView) {
    detailView.value = view
}

private fun userOrdersValue(userOrders: State<List<OrderHistoryItem>>): List<OrderHistoryItem> =
    userOrders.value

private fun userRechargesValue(
    userRecharges: State<List<RechargeRequestItemAdmin>>,
): List<RechargeRequestItemAdmin> = userRecharges.value

internal fun LazyListScope.usersLazyList(
    users: State<List<AdminUser>>,
    viewModel: AdminViewModel,
    selectedUser: MutableState<AdminUser?>,
    detailView: MutableState<UserDetailView>,
) {
    val list = usersValue(users)
    // The view is reset to INFO before the view model is notified. Without that, picking a new
    // user would keep the previous user's ORDERS or RECHARGES view open.
    items(list) { user ->
        UserLineItem(
            user = user,
            onSelect = {
                setSelectedUser(selectedUser, user)
                setDetailView(detailView, UserDetailView.INFO)
                onUserSelected(viewModel, user)
            },
        )
    }
}

/**
 * Only the selection is cleared; detailView keeps its value. The next selection sets it back to
 * INFO.
 */
internal fun clearSelectedUser(selectedUser: MutableState<AdminUser?>) =
    setSelectedUser(selectedUser, null)

private fun userBanAction(viewModel: AdminViewModel, user: AdminUser) {
    // isBanned is compared with 1, so any other value counts as not banned. The request toggles:
    // it sends "unban" for a banned user and "ban" otherwise.
    viewModel.userAction(user.id, if (user.isBanned == 1) "unban" else "ban")
}

@Composable
private fun RowScope.banButtonLabel(user: AdminUser) {
    // This uses the same isBanned == 1 test as userBanAction, so the label always names the action
    // the button will send. Change both together.
    Text(if (user.isBanned == 1) "Desbanear" else "Banear")
}

private fun userMuteAction(viewModel: AdminViewModel, user: AdminUser) {
    // This toggles like userBanAction, using isMuted == 1 and the mute actions. Keep it in step
    // with muteButtonLabel.
    viewModel.userAction(user.id, if (user.isMuted == 1) "unmute" else "mute")
}

@Composable
private fun RowScope.muteButtonLabel(user: AdminUser) {
    Text(if (user.isMuted == 1) "Desmutear" else "Mutear")
}

private fun addCreditsAction(viewModel: AdminViewModel, user: AdminUser) {
    // Each press adds a fixed 100.0 credits. There is no amount input on this path.
    viewModel.userAction(user.id, "add_credits", amount = 100.0)
}

private fun removeCreditsAction(viewModel: AdminViewModel, user: AdminUser) {
    // Each press removes a fixed 100.0 credits, the same step as addCreditsAction.
    viewModel.userAction(user.id, "remove_credits", amount = 100.0)
}

private fun showOrdersView(detailView: MutableState<UserDetailView>) =
    setDetailView(detailView, UserDetailView.ORDERS)

private fun showRechargesView(detailView: MutableState<UserDetailView>) =
    setDetailView(detailView, UserDetailView.RECHARGES)

private fun showInfoView(detailView: MutableState<UserDetailView>) =
    setDetailView(detailView, UserDetailView.INFO)

internal fun LazyListScope.userOrdersList(
    userOrders: State<List<OrderHistoryItem>>,
) {
    val list = userOrdersValue(userOrders)
    items(list) { order ->
        OrderLineItem(order = order)
    }
}

private fun showInfoViewAgain(detailView: MutableState<UserDetailView>) =
    setDetailView(detailView, UserDetailView.INFO)

internal fun LazyListScope.userRechargesList(
    userRecharges: State<List<RechargeRequestItemAdmin>>,
) {
    val list = userRechargesValue(userRecharges)
    items(list) { recharge ->
        RechargeLineItem(recharge = recharge)
    }
}

@Composable
fun AdminQuickCreditsTab(viewModel: AdminViewModel) {
    // remember keeps the typed text across recompositions, but it is lost when this tab leaves the
    // composition.
    val identifier = remember { mutableStateOf("") }
    val amount     = remember { mutableStateOf("") }
    val message    = viewModel.message.collectAsState()

    Column(
        modifier            = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Dar/Quitar Créditos Rápido", fontSize = 20.sp, fontWeight = FontWeight.Bold)

        OutlinedTextField(
            value         = identifierValue(identifier),
            onValueChange = { onIdentifierChange(identifier, it) },
            modifier      = Modifier.fillMaxWidth(),
            label         = { Text("Usuario o correo") },
        )
        OutlinedTextField(
            value         = amountValue(amount),
            onValueChange = { onAmountChange(amount, it) },
            modifier      = Modifier.fillMaxWidth(),
            label         = { Text("Cantidad") },
        )

        Button(
            onClick  = { onSubmitCredits(viewModel, identifier, amount) },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Aplicar") }

        // A null message draws no text.
        messageValue(message)?.let {
            Text(it, color = MaterialTheme.colorScheme.primary)
        }
    }
}
