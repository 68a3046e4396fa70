/*
 * Renders one review feature tile as a card whose icon, title color and tap handling all follow
 * the tile's enabled flag. featureIcon maps each ReviewFeature value to a Material icon.
 */
package com.echo.contact.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Today
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.echo.contact.ui.theme.EchoPalette

// Draws one review feature as a card with an icon, title and subtitle; only enabled tiles are tappable.
@Composable
private fun ReviewFeatureCard(tile: ReviewFeatureTile, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // One tint drives both the icon and the title, so a disabled tile greys out as a whole.
    val tint = if (tile.enabled) EchoPalette.accent else EchoPalette.muted
    // Disabled tiles get the caller's modifier unchanged, so no click handling is attached and
    // onClick never runs for them.
    EchoCard(
        modifier = if (tile.enabled) modifier.clickable(onClick = onClick) else modifier,
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // The icon has a null contentDescription because the title beside it already names
                // the feature.
                Icon(featureIcon(tile.feature), contentDescription = null, modifier = Modifier.size(18.dp), tint = tint)
                Spacer(Modifier.size(6.dp))
                // The title is capped at one line.
                Text(tile.feature.title, color = tint, maxLines = 1, style = MaterialTheme.typography.labelLarge)
            }
            Spacer(Modifier.height(6.dp))
            // The subtitle is allowed three lines.
            MutedLine(tile.subtitle, lines = 3)
        }
    }
}

/**
 * This when has no else branch, so adding a ReviewFeature value breaks compilation until it gets
 * an icon here.
 */
private fun featureIcon(feature: ReviewFeature): ImageVector = when (feature) {
    ReviewFeature.TODAY -> Icons.Default.Today
    ReviewFeature.DICTATE -> Icons.Default.Mic
    ReviewFeature.SPEAK -> Icons.Default.VolumeUp
}
