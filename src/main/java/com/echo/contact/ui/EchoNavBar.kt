/*
 * Draws the app's bottom tab bar: a row of equal-width side tabs with a larger round center item
 * lifted above the row, plus pure width helpers that work out slot and pill positions in dp.
 * EchoNavBar takes the middle tab of the list, leaves that tab's row slot empty and overlays
 * CenterNavItem, which turns each press into either a tap or a hold. A remembered NavHoldMachine
 * holds the hold state. Each recomposition reads that state to choose scale, colors and hint text,
 * while the pointer loop drives the machine and calls onHoldStart, onHoldRelease or onHoldCancel.
 * A tap on any item reports its tab through onSelect.
 */
package com.echo.contact.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.EventNote
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.echo.contact.ui.theme.EchoPalette

/**
 * Shared sizes in dp, kept as plain floats so the width helpers can do arithmetic with them and
 * the composables convert them with .dp.
 */
object NavMetrics {
    /**
     * Ratio of 34 to the 56 dp pill diameter, returned unchanged by centerProtrudeFraction.
     */
    const val CENTER_PROTRUDE_FRACTION = 34f / 56f
    const val CENTER_PILL_DP = 56f
    const val CENTER_ICON_DP = 30f
    const val SIDE_ICON_DP = 22f
    /**
     * Minimum slot width for a side item, checked by navFitsWidth.
     */
    const val NAV_SLOT_DP = 48f
    /**
     * Width of the center item's box and its halo circle, and the second minimum checked by
     * navFitsWidth.
     */
    const val CENTER_SLOT_DP = 64f
    const val NAV_ROW_DP = 60f
}


/**
 * Integer division picks the middle: 5 tabs give index 2, and 4 tabs also give 2, the right of the
 * two middle ones. An empty list gives 0, which echoCenterTab then cannot index.
 */
fun echoCenterIndex(tabs: List<EchoTab>): Int = tabs.size / 2

fun echoCenterTab(tabs: List<EchoTab>): EchoTab = tabs[echoCenterIndex(tabs)]

/**
 * The center tab gets the fixed word ECHO instead of its title. The default compares against the
 * center of ECHO_TABS, so a caller using another list must pass its own center.
 */
fun navItemLabel(tab: EchoTab, center: EchoTab = echoCenterTab(ECHO_TABS)): String =
    if (tab == center) EchoNavSpec.CENTER_LABEL else tab.title

fun centerNavSemanticLabel(tab: EchoTab): String = tab.title

/**
 * Returns ECHO_TABS whatever tab is current, so the bar's order and center never change with the
 * selection.
 */
fun navTabs(current: EchoTab): List<EchoTab> = ECHO_TABS

/**
 * Slots share the width equally, matching the weight(1f) boxes in EchoNavBar: 360 dp over 5 slots
 * gives 72 dp each.
 */
fun navSlotWidthDp(availableWidthDp: Float, slots: Int): Float = availableWidthDp / slots

/**
 * Slot 2 of 5 across 360 dp starts at 2 × 72 = 144 dp, and navSlotEndDp gives 216 dp, so
 * neighbouring slots touch with no gap.
 */
fun navSlotStartDp(index: Int, availableWidthDp: Float, slots: Int): Float =
    index * navSlotWidthDp(availableWidthDp, slots)

fun navSlotEndDp(index: Int, availableWidthDp: Float, slots: Int): Float =
    (index + 1) * navSlotWidthDp(availableWidthDp, slots)

// Every slot must be wide enough for a side item and for the center pill slot.
fun navFitsWidth(availableWidthDp: Float, slots: Int = ECHO_TABS.size): Boolean {
    // At 360 dp and 5 slots, 72 dp passes both minimums. At 300 dp, 60 dp is below the 64 dp
    // center slot, so the check fails.
    val slot = navSlotWidthDp(availableWidthDp, slots)
    return slot >= NavMetrics.NAV_SLOT_DP && slot >= NavMetrics.CENTER_SLOT_DP
}

fun centerProtrudeFraction(): Float = NavMetrics.CENTER_PROTRUDE_FRACTION

// Left edge of the center pill, centered inside the middle slot.
fun centerPillStartDp(availableWidthDp: Float, slots: Int = ECHO_TABS.size): Float {
    val slot = navSlotWidthDp(availableWidthDp, slots)
    // The middle slot's start plus half a slot gives its center, and subtracting half the 56 dp
    // pill gives the pill's left edge: 144 + 36 − 28 = 152 dp for 360 dp and 5 slots, so the pill
    // spans 152 to 208 dp.
    return navSlotStartDp(slots / 2, availableWidthDp, slots) + slot / 2f - NavMetrics.CENTER_PILL_DP / 2f
}

fun centerPillEndDp(availableWidthDp: Float, slots: Int = ECHO_TABS.size): Float =
    centerPillStartDp(availableWidthDp, slots) + NavMetrics.CENTER_PILL_DP

/**
 * The when must cover every EchoTab, so a new enum value will not compile until it gets an icon
 * here.
 */
fun echoTabIcon(tab: EchoTab): ImageVector = when (tab) {
    EchoTab.ASSISTANT -> Icons.Default.Dashboard
    EchoTab.COMMANDS -> Icons.Default.Mic
    EchoTab.MEETINGS -> Icons.Default.EventNote
    EchoTab.REVIEW -> Icons.Default.History
    EchoTab.SETTINGS -> Icons.Default.Settings
}

/**
 * Stacks a 38 dp spacer, the 60 dp card row and a strip sized to the system bar inset. onHoldStart
 * returns whether a hold may go on, and the other two hold callbacks only receive notifications.
 */
@Composable
fun EchoNavBar(
    current: EchoTab,
    onSelect: (EchoTab) -> Unit,
    onHoldStart: () -> Boolean,
    onHoldRelease: () -> Unit,
    onHoldCancel: () -> Unit,
) {
    val tabs = navTabs(current)
    val center = echoCenterTab(tabs)

    Column(Modifier.fillMaxWidth()) {
        // Room above the bar for the protruding center item.
        Spacer(Modifier.fillMaxWidth().height(EchoNavSpec.CENTER_TOUCH_OFFSET_DP.dp))
        // The children of this card-colored box stack in order: divider line, tab row, then the
        // center item on top.
        Box(
            Modifier
                .fillMaxWidth()
                .height(NavMetrics.NAV_ROW_DP.dp)
                .background(EchoPalette.card),
        ) {
            // A 1 dp divider across the top edge of the bar.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(EchoNavSpec.HAIRLINE_DP.dp)
                    .align(Alignment.TopCenter)
                    .background(EchoPalette.border),
            )
            Row(
                Modifier.fillMaxSize(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                for (tab in tabs) {
                    // Every tab, the center included, takes an equal weighted slot, so side items
                    // land where navSlotStartDp predicts.
                    Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.Center) {
                        // The center slot stays empty; the center item is drawn on top of the row.
                        if (tab != center) {
                            SideNavItem(tab = tab, selected = tab == current, onClick = { onSelect(tab) })
                        }
                    }
                }
            }
            // Anchored at the top center of the 60 dp row and moved up 38 dp, exactly the height
            // of the spacer above. The raised part therefore sits in space reserved for it.
            CenterNavItem(
                tab = center,
                selected = center == current,
                onClick = { onSelect(center) },
                onHoldStart = onHoldStart,
                onHoldRelease = onHoldRelease,
                onHoldCancel = onHoldCancel,
                modifier = Modifier.align(Alignment.TopCenter).offset(y = -EchoNavSpec.CENTER_TOUCH_OFFSET_DP.dp),
            )
        }
        // This strip gets its height only from navigationBarsPadding. It is as tall as the system
        // navigation bar inset, zero when there is none, and keeps the card color behind that bar.
        Spacer(
            Modifier
                .fillMaxWidth()
                .background(EchoPalette.card)
                .navigationBarsPadding(),
        )
    }
}

@Composable
private fun CenterNavItem(
    tab: EchoTab,
    selected: Boolean,
    onClick: () -> Unit,
    onHoldStart: () -> Boolean,
    onHoldRelease: () -> Unit,
    onHoldCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // remember keeps one machine for the life of this item, so the pointer loop and every
    // recomposition share its state.
    val machine = remember { NavHoldMachine() }
    // These three values are derived again from machine.state on every recomposition.
    val recording = navHoldRecording(machine.state)
    val scale = navHoldScale(machine.state)
    val hint = navHoldHint(machine.state)
    // Local copies that the semantics and gesture lambdas capture.
    val click = onClick
    val isSelectedTab = selected

    // A fixed 64 dp width. The hint is a child of this outer Box so it can float above the column.
    Box(modifier.width(NavMetrics.CENTER_SLOT_DP.dp)) {
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(24.dp))
                .semantics {
                    role = Role.Tab
                    this.selected = isSelectedTab
                    // Accessibility services get a click action that runs the same tap callback
                    // but never touches the hold machine. Returning true reports the action as
                    // handled.
                    onClick(label = "打开" + centerNavSemanticLabel(tab), action = centerNavClick(click))
                }
                .pointerInput(Unit) {
                    // Each gesture starts on a fresh down: a short press selects the tab, a press
                    // held 400 ms records, lifting sends and sliding off the pill cancels.
                    awaitEachGesture {
                        centerNavGesture(machine, onHoldStart, onHoldRelease, onHoldCancel, click)
                    }
                },
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A 64 dp square: the halo circle fills it and the 56 dp pill sits centered inside it.
            Box(Modifier.size(NavMetrics.CENTER_SLOT_DP.dp), contentAlignment = Alignment.Center) {
                // The halo shows while the tab is selected or recording, at alpha 0.30 while
                // recording and 0.18 otherwise.
                if (isSelectedTab || recording) {
                    Box(
                        Modifier
                            .fillMaxSize()
                            .background(
                                EchoPalette.accent.copy(alpha = if (recording) 0.30f else 0.18f),
                                CircleShape,
                            ),
                    )
                }
                // Size is scaled by the hold state. Recording red overrides the selected accent,
                // and otherwise the pill uses card2 with a faint accent border.
                Box(
                    Modifier
                        .size(NavMetrics.CENTER_PILL_DP.dp)
                        .scale(scale)
                        .background(
                            if (recording) EchoPalette.red else if (isSelectedTab) EchoPalette.accent else EchoPalette.card2,
                            CircleShape,
                        )
                        .border(
                            1.dp,
                            if (recording) EchoPalette.red else if (isSelectedTab) EchoPalette.accent else EchoPalette.accent.copy(alpha = 0.45f),
                            CircleShape,
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // The content description uses the tab title even though the visible label
                    // reads ECHO.
                    Icon(
                        echoTabIcon(tab),
                        centerNavSemanticLabel(tab),
                        modifier = Modifier.size(NavMetrics.CENTER_ICON_DP.dp),
                        tint = if (isSelectedTab) Color.White else EchoPalette.text,
                    )
                }
            }
            // Passing tab as its own center makes this label always ECHO.
            Text(
                navItemLabel(tab, tab),
                color = if (isSelectedTab) EchoPalette.accent else EchoPalette.muted,
                fontSize = EchoNavSpec.CENTER_LABEL_SP.sp,
                fontWeight = if (isSelectedTab) FontWeight.SemiBold else FontWeight.Normal,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        // The hint appears only while the hold state supplies one, floating 22 dp above the top of
        // the outer box.
        if (hint != null) {
            Text(
                hint,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .offset(y = (-22f).dp)
                    .background(EchoPalette.accent, RoundedCornerShape(9.dp))
                    .padding(horizontal = 8.dp, vertical = 3.dp),
                color = Color.White,
                fontSize = 10.sp,
                maxLines = 1,
            )
        }
    }
}

@Composable
private fun SideNavItem(tab: EchoTab, selected: Boolean, onClick: () -> Unit) {
    // One tint colors both the icon and the label.
    val tint = if (selected) EchoPalette.accent else EchoPalette.muted
    // selectable supplies the tab role, selected state and click together, while the center item
    // builds its semantics by hand.
    Column(
        Modifier
            .fillMaxWidth()
            .height(EchoNavSpec.SIDE_TAP_HEIGHT_DP.dp)
            .clip(RoundedCornerShape(14.dp))
            .selectable(selected = selected, role = Role.Tab, onClick = onClick),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(echoTabIcon(tab), tab.title, modifier = Modifier.size(NavMetrics.SIDE_ICON_DP.dp), tint = tint)
        Spacer(Modifier.height(2.dp))
        // With the default center, a side tab would show ECHO only if it were the center of
        // ECHO_TABS, and EchoNavBar never draws that tab here.
        Text(
            navItemLabel(tab),
            color = tint,
            fontSize = EchoNavSpec.SIDE_LABEL_SP.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
