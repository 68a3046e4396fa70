/*
 * Renders a card whose tappable header routes to a tab through the caller's onOpenTab callback,
 * with padding and title size taken from a HomeLayoutPlan and caller content beneath. Nothing is
 * stored here; each recomposition rebuilds the card from the spec and plan.
 */
package com.echo.contact.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.echo.contact.ui.theme.EchoPalette

// A card with a header row (icon, title, muted subtitle, chevron) that opens the
// card's tab when tapped, followed by a body slot.
@Composable
private fun FunctionCard(
    card: HomeCardSpec,
    plan: HomeLayoutPlan,
    onOpenTab: (EchoTab) -> Unit,
    modifier: Modifier = Modifier,
    minHeightDp: Float = 0f,
    body: @Composable ColumnScope.() -> Unit,
) {
    // Only a positive minHeightDp adds a minimum height, so the default 0f leaves the caller's
    // modifier untouched; 120f would give heightIn(min = 120.dp).
    EchoCard(
        modifier = if (minHeightDp > 0f) modifier.heightIn(min = minHeightDp.dp) else modifier,
        contentPadding = plan.cardPaddingDp.dp,
    ) {
        Column {
            // Only this header row is clickable, so taps inside the body never open the tab; the
            // 40dp minimum keeps the touch target tall even with short text.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 40.dp)
                    .clickable { onOpenTab(card.tab) },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon has no content description because the chevron carries the spoken
                // label.
                Icon(
                    imageVector = entryIcon(card.tab),
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = EchoPalette.accent,
                )
                Spacer(Modifier.size(6.dp))
                // weight(1f) gives the text column the leftover width, so single-line ellipsized
                // titles shrink instead of pushing the chevron off the right edge.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = card.title,
                        style = MaterialTheme.typography.titleSmall,
                        fontSize = plan.cardTitleSp.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    MutedLine(card.subtitle, maxLines = 1)
                }
                // The description embeds the card title, so each card's chevron is announced
                // distinctly.
                Icon(
                    imageVector = Icons.Default.ChevronRight,
                    contentDescription = "打开${card.title}",
                    modifier = Modifier.size(18.dp),
                    tint = EchoPalette.muted,
                )
            }
            Spacer(Modifier.height(4.dp))
            // body runs in the outer Column's scope, so its children stack under the header after
            // the 4dp gap.
            body()
        }
    }
}
