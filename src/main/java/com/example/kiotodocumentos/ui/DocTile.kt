/*
 * Describes one tile: an icon, a label, and the start and end colors.
 */
package com.example.kiotodocumentos.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

data class DocTile(val icon: ImageVector, val label: String, val start: Color, val end: Color)
