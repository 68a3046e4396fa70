/*
 * Reasons a DshWebDecision records for attaching or withholding a bearer.
 */
package com.echo.contact.data

/** [DshWebDecision] 的决策原因。 */
enum class DshWebAuthReason {
    SAME_ORIGIN,

    CROSS_ORIGIN,

    NO_TOKEN,

    NOT_HTTP,

    PAGE_UNKNOWN,
}
