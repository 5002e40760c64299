/*
 * Stores a single WhatsApp number in a private SharedPreferences file held by one shared object.
 */
package com.example.kiotodocumentos.data.remote

import android.content.Context
import android.content.SharedPreferences

/**
 * Almacenamiento del número de WhatsApp.
 */
object DocumentPrefs {
    private const val PREFS_NAME = "kioto_documents"
    private const val KEY_WHATSAPP_NUMBER = "whatsapp_number"
    
    /**
     * Set only by init, which must run first; calling either accessor before it throws.
     */
    private lateinit var prefs: SharedPreferences
    
    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }
    
    fun getSavedWhatsAppNumber(): String? = prefs.getString(KEY_WHATSAPP_NUMBER, null)
    
    fun setSavedWhatsAppNumber(value: String?) {
        // A null value removes the key, and apply saves it in the background.
        prefs.edit().putString(KEY_WHATSAPP_NUMBER, value).apply()
    }
}
