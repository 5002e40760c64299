/*
 * Brand colours and a light Material 3 scheme that wraps the app's content; CardBg is separate and
 * not part of the scheme.
 */
package com.example.kiotodocumentos

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val KiotoNavy = Color(0xFF1E3A5F)
val KiotoBlue = Color(0xFF2C5282)
val KiotoTeal = Color(0xFF2C7A7A)

/** Fondo oscuro de las tarjetas del panel; su texto va en blanco. */
val CardBg = Color(0xFF1E2A3A)

@Composable
fun KiotoDocumentosTheme(content: @Composable () -> Unit) {
    // Navy is the primary colour and teal the secondary; blue is used only as the tertiary.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = KiotoNavy,
            secondary = KiotoTeal,
            tertiary = KiotoBlue,
            background = Color(0xFFF4F6FA),
            surface = Color.White
        ),
        content = content
    )
}
