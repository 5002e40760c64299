/*
 * Initializes the token and document preference stores with the application context when the
 * process starts.
 */
package com.example.kiotodocumentos

import android.app.Application

import com.example.kiotodocumentos.data.remote.DocumentPrefs
import com.example.kiotodocumentos.data.remote.TokenStore

class KiotoApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        TokenStore.init(this)
        DocumentPrefs.init(this)
    }
}
