package com.example.kiotodocumentos.data.remote

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The API base URL is the system property kioto.api.url, read once when the client is first used.
 */
object RetrofitClient {
    private val baseUrl: String = System.getProperty("kioto.api.url") ?: "http://127.0.0.1:8080/"

    /** Sin Authorization; quien lo usa añade el token si hace falta. */
    val plainOkHttpClient: OkHttpClient = OkHttpClient()

    // The token is read on every request, so a session saved or cleared later applies at once.
    private val authOkHttpClient: OkHttpClient = plainOkHttpClient.newBuilder()
        .addInterceptor { chain ->
            val token = TokenStore.accessToken
            val request = if (token == null) chain.request()
            else chain.request().newBuilder().header("Authorization", "Bearer $token").build()
            chain.proceed(request)
        }
        .build()

    val apiService: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(authOkHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
