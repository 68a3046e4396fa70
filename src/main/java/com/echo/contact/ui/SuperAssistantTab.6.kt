/*
 * Builds parts of the assistant tab: a tappable status row driven by ListenState, and a mapping
 * from EchoTab values to entrance-card icons. ListenRow colors its dot from the phase and takes
 * both texts from the optional strip, falling back to fixed text when strip is null. The tap is
 * handed to the caller's onClick.
 */
package com.echo.contact.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.EventNote
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.echo.contact.service.ListenState
import com.echo.contact.ui.theme.EchoPalette

// Clickable status row showing the current listening state and a hint to open the commands tab.
@Composable
private fun ListenRow(strip: ListenState.Strip?, phase: ListenState.Phase, onClick: () -> Unit) {
    // Color depends on phase alone, so the dot still shows state when strip is null.
    val color = listenStripColor(phase)
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(10.dp),
        color = EchoPalette.card2,
        border = BorderStroke(1.dp, EchoPalette.border),
    ) {
        Row(
            Modifier.fillMaxSize().padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            StatusDot(color, size = 8.dp)
            Spacer(Modifier.size(8.dp))
            // When strip is null, a fixed not-listening label appears here, and a fixed hint
            // replaces the strip text below.
            Text(strip?.label ?: "没在听", style = MaterialTheme.typography.labelLarge)
            Spacer(Modifier.size(8.dp))
            // weight(1f) gives this text the leftover width; with one line and ellipsis, long
            // strip text is cut short instead of pushing the trailing link off the row.
            Text(
                strip?.text
                    ?: "想开车时也一直听：去「指令」页点「一直听着」。",
                modifier = Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.labelSmall,
                color = EchoPalette.muted,
            )
            Spacer(Modifier.size(6.dp))
            // Styled as a link only, since the surface's clickable makes the whole row call
            // onClick.
            Text("去指令页", style = MaterialTheme.typography.labelSmall, color = EchoPalette.accent)
        }
    }
}

// Icon shown on a tab's entrance card; tabs without a dedicated icon get a chevron.
private fun entryIcon(tab: EchoTab): ImageVector = when (tab) {
    // Only these three tabs get their own icons; every other value takes the else branch.
    EchoTab.COMMANDS -> Icons.Default.Mic
    EchoTab.MEETINGS -> Icons.Default.EventNote
    EchoTab.REVIEW -> Icons.Default.History
    else -> Icons.Default.ChevronRight
}
