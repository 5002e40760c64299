/*
 * Declares the backend's HTTP endpoints for Retrofit, which generates the implementation; relative
 * paths resolve against the client's base URL. Every method is a suspend function returning
 * Response<T>, so a non-2xx status comes back as a Response the caller must check with
 * isSuccessful, while connection failures surface as thrown exceptions. Endpoints fall into
 * authentication, services and orders, account, recharge and admin groups, and inputs travel as
 * @Path segments, @Query parameters, JSON @Body objects or one multipart part. Several account,
 * recharge and admin actions share RechargeStatusResponse as their reply type.
 */
package com.example.kiotodocumentos.data.remote

import com.example.kiotodocumentos.data.model.AppSettingsResponse
import com.example.kiotodocumentos.data.model.AppVersionResponse
import com.example.kiotodocumentos.data.model.GenerateConceptRequest
import com.example.kiotodocumentos.data.model.GenerateConceptResponse
import com.example.kiotodocumentos.data.model.OrderHistoryResponse
import com.example.kiotodocumentos.data.model.OrderRequest
import com.example.kiotodocumentos.data.model.OrderResponse
import com.example.kiotodocumentos.data.model.OrderStatusResponse
import com.example.kiotodocumentos.data.model.RechargeInfo
import com.example.kiotodocumentos.data.model.RechargeRequestItem
import com.example.kiotodocumentos.data.model.RechargeStatusResponse
import com.example.kiotodocumentos.data.model.Service
import com.example.kiotodocumentos.data.model.UpdateSettingsRequest
import com.example.kiotodocumentos.data.model.UserRechargeHistoryResponse
import okhttp3.MultipartBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiService {

    /**
     * Sends no body; the reply holds only an accessToken.
     */
    @POST("auth/device-token")
    suspend fun getDeviceToken(): Response<DeviceTokenResponse>

    /**
     * login, verifyOtp and resetPassword all answer with TokenResponse, so those three flows end
     * in the same token shape.
     */
    @POST("login")
    suspend fun login(@Body request: LoginRequest): Response<TokenResponse>

    @POST("register")
    suspend fun register(@Body request: RegisterRequest): Response<RegisterResponse>

    @POST("auth/verify-otp")
    suspend fun verifyOtp(@Body request: VerifyOtpRequest): Response<TokenResponse>

    @POST("auth/forgot-password")
    suspend fun forgotPassword(@Body request: ForgotPasswordRequest): Response<ForgotPasswordResponse>

    @POST("auth/reset-password")
    suspend fun resetPassword(@Body request: ResetPasswordRequest): Response<TokenResponse>

    /**
     * Refresh uses its own RefreshRequest and RefreshResponse types rather than TokenResponse.
     */
    @POST("auth/refresh")
    suspend fun refreshToken(@Body request: RefreshRequest): Response<RefreshResponse>

    @GET("services")
    suspend fun getServices(): Response<List<Service>>

    @POST("create/order")
    suspend fun createOrder(@Body request: OrderRequest): Response<OrderResponse>

    /**
     * Retrofit URL-encodes curp into the query string, as orders/status?curp=<value>.
     */
    @GET("orders/status")
    suspend fun getOrderStatus(@Query("curp") curp: String): Response<OrderStatusResponse>

    /**
     * Offset paging with defaults: a bare call asks for start=0&length=50, and the next page of
     * the same size would be start=50.
     */
    @GET("orders/history")
    suspend fun getOrderHistory(
        @Query("start") start: Int = 0,
        @Query("length") length: Int = 50
    ): Response<OrderHistoryResponse>

    @GET("app/version")
    suspend fun getAppVersion(): Response<AppVersionResponse>

    // ── Account ──────────────────────────────────────────────────────────────
    @GET("account/me")
    suspend fun getMyAccount(): Response<AccountInfoResponse>

    /**
     * Paired with confirmAccountUpdate, whose ConfirmUpdateAccount body carries a code plus an
     * optional new email or password.
     */
    @POST("account/request-update")
    suspend fun requestAccountUpdate(@Body request: RequestUpdateAccount): Response<RechargeStatusResponse>

    @POST("account/confirm-update")
    suspend fun confirmAccountUpdate(@Body request: ConfirmUpdateAccount): Response<RechargeStatusResponse>

    /**
     * Same path as setWhatsAppAutoSend: GET reads the setting and POST changes it, and both reply
     * with WhatsAppAutoSendResponse.
     */
    @GET("account/whatsapp-auto-send")
    suspend fun getWhatsAppAutoSend(): Response<WhatsAppAutoSendResponse>

    @POST("account/whatsapp-auto-send")
    suspend fun setWhatsAppAutoSend(@Body request: WhatsAppAutoSendRequest): Response<WhatsAppAutoSendResponse>

    @POST("documents/send-whatsapp")
    suspend fun sendDocumentWhatsApp(@Body request: SendDocumentWhatsAppRequest):
        Response<SendDocumentWhatsAppResponse>

    // ── Recharge ─────────────────────────────────────────────────────────────
    @GET("recharge/info")
    suspend fun getRechargeInfo(): Response<RechargeInfo>

    @GET("recharge/history")
    suspend fun getRechargeHistory(): Response<UserRechargeHistoryResponse>

    @Multipart
    @POST("recharge/{requestId}/upload-photo")
    suspend fun uploadRechargePhoto(
        @Path("requestId") requestId: Int,
        @Part photo: MultipartBody.Part
    ): Response<RechargeStatusResponse>

    @GET("recharge/{requestId}")
    suspend fun getRechargeDetail(
        @Path("requestId") requestId: Int
    ): Response<RechargeRequestItem>

    /**
     * No body is sent; the request id in the path alone selects the recharge to cancel.
     */
    @POST("recharge/{requestId}/cancel")
    suspend fun cancelRecharge(
        @Path("requestId") requestId: Int
    ): Response<RechargeStatusResponse>

    @POST("recharge/generate-concept")
    suspend fun generateConcept(
        @Body request: GenerateConceptRequest
    ): Response<GenerateConceptResponse>

    // ── Admin: Users ──────────────────────────────────────────────────────────
    @GET("admin/users")
    suspend fun getAdminUsers(): Response<List<AdminUser>>

    /**
     * targetId picks the user in the path, while the body describes the action.
     */
    @POST("admin/users/{targetId}/action")
    suspend fun adminUserAction(
        @Path("targetId") targetId: Int,
        @Body request: AdminUserActionRequest
    ): Response<RechargeStatusResponse>

    /**
     * Reuses OrderHistoryResponse but, unlike getOrderHistory, sends no start or length
     * parameters.
     */
    @GET("admin/users/{targetId}/orders")
    suspend fun getAdminUserOrders(
        @Path("targetId") targetId: Int
    ): Response<OrderHistoryResponse>

    // ── Admin: Settings ───────────────────────────────────────────────────────
    @GET("admin/settings")
    suspend fun getAdminSettings(): Response<AppSettingsResponse>

    /**
     * PATCH sends the UpdateSettingsRequest and replies with an AppSettingsResponse.
     */
    @PATCH("admin/settings")
    suspend fun updateAdminSettings(@Body request: UpdateSettingsRequest): Response<AppSettingsResponse>

    // ── Admin: Services ───────────────────────────────────────────────────────
    @POST("admin/services/{serviceId}/price")
    suspend fun adminSetServicePrice(
        @Path("serviceId") serviceId: String,
        @Body request: SetPriceRequest
    ): Response<RechargeStatusResponse>

    // ── Admin: Recharges ──────────────────────────────────────────────────────
    @GET("admin/recharges")
    suspend fun getAdminRecharges(): Response<AdminRechargeListResponse>

    /**
     * Confirmation needs only the request id in the path; nothing is sent in the body.
     */
    @POST("admin/recharges/{requestId}/confirm")
    suspend fun adminConfirmRecharge(
        @Path("requestId") requestId: Int
    ): Response<RechargeStatusResponse>

    @POST("admin/credits/assign")
    suspend fun adminAssignCredits(@Body request: AdminAssignCreditsRequest): Response<RechargeStatusResponse>
}
