/*
 * Builds one fixed dark Material 3 colour scheme from EchoPalette and applies it to all wrapped
 * content; there is no light or dynamic scheme, so every screen gets the same colours.
 */
package com.echo.contact.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Secondary and tertiary both use Purple; onErrorContainer is the only colour defined here instead
 * of taken from EchoPalette.
 */
private val EchoDark = darkColorScheme(
    primary = EchoPalette.Accent,
    onPrimary = Color.White,
    secondary = EchoPalette.Purple,
    onSecondary = Color.White,
    tertiary = EchoPalette.Purple,
    onTertiary = Color.White,
    background = EchoPalette.Bg,
    onBackground = EchoPalette.Text,
    surface = EchoPalette.Card,
    onSurface = EchoPalette.Text,
    surfaceVariant = EchoPalette.Card2,
    onSurfaceVariant = EchoPalette.Muted,
    error = EchoPalette.Red,
    onError = Color.White,
    errorContainer = EchoPalette.ErrorContainer,
    onErrorContainer = Color(0xFFFFD9D9),
    outline = EchoPalette.Border,
)

@Composable
fun EchoContactTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = EchoDark, content = content)
}
