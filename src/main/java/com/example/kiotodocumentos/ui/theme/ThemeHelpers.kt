/*
 * Shared visual helpers built on the brand colours: a horizontal brush, an entrance animation
 * wrapper and a translucent card. Both composables only wrap the content they are given and add no
 * state of their own beyond the animation's remembered transition.
 */
package com.example.kiotodocumentos.ui.theme

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.fillMaxWidth
import com.example.kiotodocumentos.KiotoBlue
import com.example.kiotodocumentos.KiotoNavy

/** Degradado de la marca, de azul marino a azul. */
val kiotoGradient: Brush = Brush.horizontalGradient(listOf(KiotoNavy, KiotoBlue))

/** Shows its content with a fade and a short slide up when it first enters the composition. */
@Composable
fun FadeSlideIn(content: @Composable () -> Unit) {
    // The state starts invisible with a target of visible, so AnimatedVisibility plays the enter
    // animation on the first composition. Because it is remembered, later recompositions do not
    // replay it.
    val visible = remember { MutableTransitionState(false).apply { targetState = true } }
    // The slide starts one eighth of the content's height below its place; for example, content 80
    // px tall starts 10 px lower.
    AnimatedVisibility(visibleState = visible, enter = fadeIn() + slideInVertically { it / 8 }) {
        content()
    }
}

/** Tarjeta translúcida con borde claro. */
@Composable
fun GlassCard(content: @Composable () -> Unit) {
    // Always full width, with white at 85% opacity over whatever is behind it and a faint navy
    // border.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White.copy(alpha = 0.85f)),
        border = BorderStroke(1.dp, KiotoNavy.copy(alpha = 0.15f))
    ) {
        content()
    }
}
