/*
 * Result type of dictationGate: either the single Go object, or Blocked carrying its reason text.
 */
package com.echo.contact.ui

/** 按住说话时能否开始录音：[Go] 放行，[Blocked] 带上不能开始的原因。 */
sealed class DictationGate {
    data object Go : DictationGate()

    /** [reason]: 显示给用户的原因文案。 */
    data class Blocked(val reason: String) : DictationGate()
}
