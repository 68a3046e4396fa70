/*
 * Fixed bottom-bar dimensions. _DP values are density-independent pixels, _SP values are scaled
 * text sizes, and CENTER_LABEL is the text shown for the center button.
 */
package com.echo.contact.ui

/**
 * 底栏视觉规格。
 */
object EchoNavSpec {
    const val BAR_HEIGHT_DP = 60.0f
    const val CENTER_ICON_DP = 30.0f
    const val CENTER_LABEL = "ECHO"
    const val CENTER_LABEL_SP = 9.0f
    const val CENTER_LIFT_DP = 34.0f
    const val CENTER_PILL_DP = 56.0f
    const val CENTER_TOUCH_DP = 64.0f
    const val CENTER_TOUCH_OFFSET_DP = 38.0f
    const val CENTER_TOUCH_PAD_DP = 4.0f
    const val HAIRLINE_DP = 1.0f
    const val NARROW_SCREEN_WIDTH_DP = 360.0f
    const val SIDE_ICON_DP = 22.0f
    const val SIDE_LABEL_SP = 10.0f
    const val SIDE_TAP_HEIGHT_DP = 56.0f
    const val SIDE_TAP_MIN_WIDTH_DP = 48.0f
    const val TOTAL_HEIGHT_DP = 98.0f
}
