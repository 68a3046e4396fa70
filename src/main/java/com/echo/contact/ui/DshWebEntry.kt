/*
 * Immutable result of building the DSH web entry.
 */
package com.echo.contact.ui

/**
 * 「DSH 标准版网页」入口的结果。
 *
 * - **enabled = true**：[url] 可用，按钮可点；
 * - **enabled = false**：[problem] 说明不可用的原因。
 */
data class DshWebEntry(
    val url: String? = null,
    /** 不可用时的原因；可用时为空串。 */
    val problem: String = "",
) {
    /**
     * Needs both an empty problem and a non-blank url, so the default-constructed entry is
     * disabled.
     */
    val enabled: Boolean get() = problem.isEmpty() && !url.isNullOrBlank()
}
