/*
 * Activity whose whole UI is NavigationApp, drawn inside the app theme through Compose.
 */
package com.example.kiotodocumentos

import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContent so the window draws behind the system bars from the first
        // frame.
        enableEdgeToEdge()
        setContent {
            KiotoDocumentosTheme {
                NavigationApp()
            }
        }
    }
}
