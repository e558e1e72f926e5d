/*
 * Defines the app's colours, corner radius and glass modifier. ChessTheme wraps content in a dark
 * Material theme whose primary is the green and whose background and surface share one dark
 * colour.
 */
package com.example.chessapp.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

val chessGreen = Color(0xFF2E8B57)
val panelBorder = Color(0x40FFFFFF)
val panelFill = Color(0x26FFFFFF)
val uiCornerRadius = 16.dp
private val background = Color(0xFF14201B)

/**
 * Clips first, so the translucent white fill stays inside the shape.
 */
fun Modifier.glass(shape: Shape): Modifier = clip(shape).background(panelFill)

@Composable
fun ChessTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = darkColorScheme(primary = chessGreen, background = background, surface = background)) {
        Surface(modifier = Modifier.fillMaxSize(), color = background, content = content)
    }
}
