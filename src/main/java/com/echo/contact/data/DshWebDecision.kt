package com.echo.contact.data

/**
 * @param attach 是否附带 bearer
 * @param bearer 要附带的值（可为 null）
 */
data class DshWebDecision(
    val attach: Boolean,
    val bearer: String?,
    val reason: DshWebAuthReason,
    val detail: String,
)
