/*
 * Turns a screen size into home layout sizes. The height available to content is the screen height
 * less 24, 48 and 98 dp. Most sizes are interpolated between a compact value and a roomy value by
 * that remaining height.
 */
package com.echo.contact.ui

fun homeContentHeightDp(screenHeightDp: Float): Float =
    screenHeightDp -
        24f -
        48f -
        98f

fun homeLayoutPlanForScreen(screenWidthDp: Float, screenHeightDp: Float): HomeLayoutPlan =
    homeLayoutPlan(screenWidthDp, homeContentHeightDp(screenHeightDp))

fun homeLayoutPlan(widthDp: Float, heightDp: Float): HomeLayoutPlan {
    val minH = 448f
    val maxH = 576f
    // t goes from 0 to 1 as the available height moves from the minimum to the maximum total
    val t = if (maxH - minH <= 0f) {
        0f
    } else {
        ((heightDp - 24f - minH) / (maxH - minH)).coerceIn(0f, 1f)
    }
    return HomeLayoutPlan(
        widthDp = widthDp,
        heightDp = heightDp,
        pageTopDp = lerp(6f, 14f, t),
        pageBottomDp = lerp(6f, 14f, t),
        gapDp = lerp(6f, 14f, t),
        topCardDp = lerp(84f, 112f, t),
        listenRowDp = 44f,
        sectionLabelDp = lerp(16f, 20f, t),
        commandCardDp = lerp(134f, 158f, t),
        sideCardDp = lerp(134f, 158f, t),
        cardPaddingDp = 10f,
        cardTitleSp = lerp(13f, 14f, t),
        sectionLabelSp = lerp(11f, 13f, t),
    )
}

private fun lerp(start: Float, end: Float, fraction: Float): Float =
    start + (end - start) * fraction
