/*
 * Named tap area checked against its required minimum height.
 */
package com.echo.contact.ui

/** 触屏目标；ok 表示高度达到最小值。 */
data class HomeTouchTarget(val name: String, val heightDp: Float, val minDp: Float) {
    /**
     * The 0.01dp slack tolerates float rounding.
     */
    val ok: Boolean get() = heightDp + 0.01f >= minDp
}
