/*
 * Keeps the access and refresh tokens in private SharedPreferences named kioto_session. Both
 * getters read the preferences on every call, so the request interceptor in RetrofitClient sees a
 * save or clear at once.
 */
package com.example.kiotodocumentos.data.remote

import android.content.Context
import android.content.SharedPreferences

/**
 * Sesión guardada (access y refresh token). Call init before any read or write.
 */
object TokenStore {
    private const val PREFS_NAME = "kioto_session"
    private const val KEY_ACCESS = "access_token"
    private const val KEY_REFRESH = "refresh_token"

    /**
     * Using any member before init throws UninitializedPropertyAccessException.
     */
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    val accessToken: String? get() = prefs.getString(KEY_ACCESS, null)

    val refreshToken: String? get() = prefs.getString(KEY_REFRESH, null)

    /**
     * apply updates the in-memory values at once and writes to disk in the background.
     */
    fun saveSession(access: String, refresh: String) {
        prefs.edit().putString(KEY_ACCESS, access).putString(KEY_REFRESH, refresh).apply()
    }

    fun setAccessToken(access: String) {
        prefs.edit().putString(KEY_ACCESS, access).apply()
    }

    fun clear() {
        // This removes both tokens together with any other key in these preferences.
        prefs.edit().clear().apply()
    }
}
