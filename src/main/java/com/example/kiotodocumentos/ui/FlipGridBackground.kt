/*
 * Fills an area with a grid of equal-sized document tiles that keep spinning around their vertical
 * axis. FlipGridBackground lays out rows × columns cells and gives each one a sequential seed.
 * FlipCell turns that seed into a fixed spin duration, a start phase and a first entry in
 * DOC_TILES, then moves to the next entry every half turn. Each cell runs its own infinite
 * transition, so cells share no animation state.
 */
package com.example.kiotodocumentos.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.StartOffsetType
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Balance
import androidx.compose.material.icons.filled.CardMembership
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Gavel
import androidx.compose.material.icons.filled.HomeWork
import androidx.compose.material.icons.filled.LocalHospital
import androidx.compose.material.icons.filled.MedicalServices
import androidx.compose.material.icons.filled.School
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.random.Random

/**
 * Cuadrícula de cuadros con iconos de documentos, cada uno volteándose (rotación Y)
 * con fase y velocidad decorrelacionadas según su semilla; cada media vuelta
 * muestra el siguiente documento de la lista con su degradado de color.
 */

private val DOC_TILES = listOf(
    DocTile(Icons.Filled.Description, "Actas", Color(0xFF1E3A5F), Color(0xFF2C5282)),
    DocTile(Icons.Filled.Badge, "CURP", Color(0xFF1B4332), Color(0xFF2D6A4F)),
    DocTile(Icons.Filled.AccountBalance, "RFC", Color(0xFF3B2F5E), Color(0xFF5B4B8A)),
    DocTile(Icons.Filled.DirectionsCar, "Permisos", Color(0xFF5C3B1E), Color(0xFF8A5A2C)),
    DocTile(Icons.Filled.Gavel, "Antecedentes", Color(0xFF4A1E3B), Color(0xFF7A2C5B)),
    DocTile(Icons.Filled.LocalHospital, "Seguro Social", Color(0xFF1E4A4A), Color(0xFF2C7A7A)),
    DocTile(Icons.Filled.School, "Certificados", Color(0xFF2F3B5E), Color(0xFF4B5B8A)),
    DocTile(Icons.Filled.HomeWork, "Trámites", Color(0xFF3B1E2F), Color(0xFF5E2C4B)),
    DocTile(Icons.Filled.Fingerprint, "Identidad", Color(0xFF1E2F5E), Color(0xFF2C4B8A)),
    DocTile(Icons.Filled.CardMembership, "Licencias", Color(0xFF4A3B1E), Color(0xFF7A5E2C)),
    DocTile(Icons.Filled.Balance, "Legal", Color(0xFF1E5E4A), Color(0xFF2C8A6E)),
    DocTile(Icons.Filled.MedicalServices, "Salud", Color(0xFF5E1E2F), Color(0xFF8A2C4B))
)

/**
 * Spins one tile forever. Its random values come from Random(seed), so the same seed always gives
 * the same speed, phase and first document. The seed must not be negative, because the index below
 * uses %, which keeps the sign.
 */
@Composable
private fun FlipCell(seed: Int) {
    val transition = rememberInfiniteTransition(label = "flipCell$seed")
    val delayRandom = remember(seed) { Random(seed) }
    // Gives 3200 to 5799 ms per full turn. It is drawn before the phase, so swapping these two
    // lines changes what each seed produces.
    val durationMs = remember(seed) { 3200 + delayRandom.nextInt(2600) } // 3.2s – 5.8s
    // The phase falls between 0 and durationMs. With FastForward, the tile starts part way through
    // its turn, so cells are already out of step on the first frame.
    val phaseOffsetMs = remember(seed) { delayRandom.nextInt(durationMs) }
    val rotation by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = durationMs, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
            initialStartOffset = StartOffset(
                phaseOffsetMs,
                StartOffsetType.FastForward
            )
        ),
        label = "rotation$seed"
    )
    // Dividing the rotation by 180 and truncating gives 0 for the first half turn and 1 for the
    // second, so the document advances once per half turn. For example, seed 13 at rotation 200
    // gives (1 + 13) % 12 = 2, the RFC tile.
    val tileIndex = ((rotation / 180f).toInt() + seed) % DOC_TILES.size
    val tile = DOC_TILES[tileIndex]
    val density = LocalDensity.current

    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(1.dp)
            .graphicsLayer {
                // The clip, gradient, icon and label come after this layer, so they turn with it.
                // The 1 dp padding comes before it, so it stays as a fixed gap between cells.
                rotationY = rotation
                // cameraDistance is in pixels, so scaling it by the screen density keeps the
                // flip's perspective the same across displays.
                cameraDistance = 16f * density.density
            }
            .clip(RoundedCornerShape(4.dp))
            .background(Brush.verticalGradient(listOf(tile.start, tile.end))),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The icon is square and 40% of the width the cell offers, so it scales with the grid.
            Icon(
                tile.icon,
                contentDescription = null,
                tint = Color.White.copy(alpha = 0.85f),
                modifier = Modifier.fillMaxWidth(0.4f).aspectRatio(1f)
            )
            Text(
                tile.label,
                color = Color.White.copy(alpha = 0.75f),
                fontSize = 9.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}

/**
 * Uses weight(1f) to split the space into rows of equal height and columns of equal width, and
 * puts one FlipCell in each. The defaults give 9 × 5 = 45 cells.
 */
@Composable
fun FlipGridBackground(
    modifier: Modifier = Modifier,
    rows: Int = 9,
    columns: Int = 5
) {
    // This plain local is reset to 0 each time the body runs. Seeds therefore go row by row from 0
    // to rows × columns − 1 and stay stable as long as rows and columns do not change.
    var cellIndex = 0
    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        repeat(rows) {
            Row(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                repeat(columns) {
                    // For example, with 5 columns, the cell in row 2, column 3 (counting from 0)
                    // gets seed 2 × 5 + 3 = 13.
                    val seed = cellIndex++
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight(),
                        contentAlignment = Alignment.TopStart
                    ) {
                        FlipCell(seed)
                    }
                }
            }
        }
    }
}
