/*
 * Holds the admin screens' state as StateFlows and fills them from remote calls on
 * RetrofitClient.apiService, each method launching its own coroutine in viewModelScope. Load
 * methods replace one flow only when the response is successful, with an absent body becoming an
 * empty list or null. Action methods post a text to message, and some then start a reload:
 * setServicePrice reloads pricing and userAction reloads users. Exceptions thrown by calls are
 * caught inside each coroutine, so none reaches the caller. Calls are not ordered against each
 * other, so when two loads fill the same flow, the last response to arrive sets it.
 */
package com.example.kiotodocumentos

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.example.kiotodocumentos.data.model.AppSettingsResponse
import com.example.kiotodocumentos.data.model.OrderHistoryItem
import com.example.kiotodocumentos.data.model.Service
import com.example.kiotodocumentos.data.model.UpdateSettingsRequest
import com.example.kiotodocumentos.data.remote.AdminAssignCreditsRequest
import com.example.kiotodocumentos.data.remote.AdminUser
import com.example.kiotodocumentos.data.remote.AdminUserActionRequest
import com.example.kiotodocumentos.data.remote.RechargeRequestItemAdmin
import com.example.kiotodocumentos.data.remote.RetrofitClient
import com.example.kiotodocumentos.data.remote.SetPriceRequest

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AdminViewModel : ViewModel() {
    /**
     * One client instance is taken at construction and shared by every method.
     */
    private val api = RetrofitClient.apiService

    val users = MutableStateFlow<List<AdminUser>>(emptyList())
    val recharges = MutableStateFlow<List<RechargeRequestItemAdmin>>(emptyList())
    val globalOrders = MutableStateFlow<List<OrderHistoryItem>>(emptyList())
    val settings = MutableStateFlow<AppSettingsResponse?>(null)
    val pricingServices = MutableStateFlow<List<Service>>(emptyList())
    val userOrders = MutableStateFlow<List<OrderHistoryItem>>(emptyList())
    val userRecharges = MutableStateFlow<List<RechargeRequestItemAdmin>>(emptyList())
    /**
     * Last status text for the UI, null at start; each result overwrites it, and nothing here sets
     * it back to null except a success body whose message is null.
     */
    val message = MutableStateFlow<String?>(null)

    fun loadPricingServices() {
        viewModelScope.launch {
            try {
                val resp = api.getServices()
                // A failed response or an exception leaves the previous list in place and, unlike
                // the other loads, posts no message.
                if (resp.isSuccessful) pricingServices.value = resp.body() ?: emptyList()
            } catch (_: Exception) { }
        }
    }

    fun setServicePrice(serviceId: String, price: Double) {
        viewModelScope.launch {
            try {
                val resp = api.adminSetServicePrice(serviceId, SetPriceRequest(price))
                if (resp.isSuccessful) {
                    message.value = "Precio actualizado"
                    // The reload is a separate coroutine, so pricingServices changes only after
                    // message already reads "Precio actualizado".
                    loadPricingServices()
                }
            } catch (e: Exception) {
                message.value = "Error: ${e.message}"
            }
        }
    }

    fun loadUsers() {
        viewModelScope.launch {
            try {
                val resp = api.getAdminUsers()
                if (resp.isSuccessful) users.value = resp.body() ?: emptyList()
            } catch (e: Exception) {
                message.value = "Error: ${e.message}"
            }
        }
    }

    fun loadRecharges() {
        viewModelScope.launch {
            try {
                val resp = api.getAdminRecharges()
                // The recharge list arrives wrapped in the body's data field.
                if (resp.isSuccessful) recharges.value = resp.body()?.data ?: emptyList()
            } catch (e: Exception) {
                message.value = "Error: ${e.message}"
            }
        }
    }

    fun loadGlobalOrders() {
        viewModelScope.launch {
            try {
                // The same fixed arguments, 0 and 100, go with every call, and no further request
                // follows, so the flow holds only what this one response returns.
                val resp = api.getOrderHistory(0, 100)
                if (resp.isSuccessful) globalOrders.value = resp.body()?.data ?: emptyList()
            } catch (e: Exception) {
                message.value = "Error: ${e.message}"
            }
        }
    }

    fun loadSettings() {
        viewModelScope.launch {
            try {
                val resp = api.getAdminSettings()
                // A successful response with no body sets settings back to null.
                if (resp.isSuccessful) settings.value = resp.body()
            } catch (e: Exception) {
                message.value = "Error: ${e.message}"
            }
        }
    }

    fun updateSettings(
        clabe: String,
        bankName: String,
        holderName: String,
        minAmount: Double,
        latestVersionCode: Int,
        latestVersionName: String,
        minVersionCode: Int,
        updateMessage: String,
        apkUrl: String
    ) {
        viewModelScope.launch {
            try {
                val resp = api.updateAdminSettings(
                    UpdateSettingsRequest(clabe, bankName, holderName, minAmount, latestVersionCode, latestVersionName, minVersionCode, updateMessage, apkUrl)
                )
                if (resp.isSuccessful) {
                    // The flow takes the settings the server returns, not the values just sent.
                    settings.value = resp.body()
                    message.value = "Configuración actualizada"
                } else {
                    message.value = "Error actualizando configuración"
                }
            } catch (e: Exception) {
                message.value = "Error: ${e.message}"
            }
        }
    }

    /**
     * Takes the settings form's texts. Text that does not parse falls back: the minimum amount
     * becomes 300.0 and either version code becomes 1.
     */
    fun saveSettings(
        clabe: String,
        bankName: String,
        holderName: String,
        minRechargeAmount: String,
        latestVersionCode: String,
        latestVersionName: String,
        minVersionCode: String,
        updateMessage: String,
        apkUrl: String
    ) {
        // Example: "abc" as the minimum amount becomes 300.0, "12" as the latest version code
        // becomes 12, and "" as the minimum version code becomes 1.
        updateSettings(
            clabe = clabe,
            bankName = bankName,
            holderName = holderName,
            minAmount = minRechargeAmount.toDoubleOrNull() ?: 300.0,
            latestVersionCode = latestVersionCode.toIntOrNull() ?: 1,
            latestVersionName = latestVersionName,
            minVersionCode = minVersionCode.toIntOrNull() ?: 1,
            updateMessage = updateMessage,
            apkUrl = apkUrl
        )
    }

    fun loadUserDetail(targetId: Int) {
        // Cleared first, so a failed or pending load shows no earlier user's lists.
        userOrders.value = emptyList()
        userRecharges.value = emptyList()
        viewModelScope.launch {
            try {
                // The two requests run one after the other in the same coroutine, so an exception
                // from the orders call skips the recharges call entirely.
                val ordersResp = api.getAdminUserOrders(targetId)
                if (ordersResp.isSuccessful) {
                    userOrders.value = ordersResp.body()?.data ?: emptyList()
                }
                // The recharges endpoint lists every user; keep only this user's entries
                val rechargesResp = api.getAdminRecharges()
                if (rechargesResp.isSuccessful) {
                    // Example: for targetId 7, entries with userId 7 and 9 come back and only the
                    // entry with userId 7 is kept; with no body the list stays empty.
                    userRecharges.value = (rechargesResp.body()?.data ?: emptyList()).filter { it.userId == targetId }
                }
            } catch (e: Exception) {
                message.value = "Error: ${e.message}"
            }
        }
    }

    /**
     * amount defaults to 0.0 for callers that pass only an action.
     */
    fun userAction(targetId: Int, action: String, amount: Double = 0.0) {
        viewModelScope.launch {
            try {
                val resp = api.adminUserAction(targetId, AdminUserActionRequest(action, amount))
                if (resp.isSuccessful) {
                    message.value = resp.body()?.message
                    // The reload runs only on success, so users reflects the action only after
                    // that second request finishes.
                    loadUsers()
                } else {
                    message.value = "Error realizando acción"
                }
            } catch (e: Exception) {
                message.value = "Error: ${e.message}"
            }
        }
    }

    fun assignQuickCredits(identifier: String, amount: Double) {
        viewModelScope.launch {
            try {
                // Unlike userAction, no reload follows, so users keeps its earlier balances until
                // loadUsers is called again.
                val resp = api.adminAssignCredits(AdminAssignCreditsRequest(identifier, amount))
                if (resp.isSuccessful) {
                    message.value = resp.body()?.message
                } else {
                    message.value = "Error asignando créditos"
                }
            } catch (e: Exception) {
                message.value = "Error: ${e.message}"
            }
        }
    }
}
