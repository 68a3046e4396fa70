/*
 * Immutable result of building the DSH web entry.
 */
package com.echo.contact.ui

import com.echo.contact.data.dto.StatusResponse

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

/*
 * Builds a DshWebEntry from raw server values and guards opening it. dshWebEntryOf passes a
 * StatusResponse's url and reason to dshWebEntry, which trims and checks them. openDshWeb calls
 * the opener only for an enabled entry and returns the opener's result.
 */

/**
 * 原始值 → 入口结果（纯函数）。地址为空或空白时不可用，原因取 [rawReason]，没有则用缺省备注。
 */
fun dshWebEntry(rawUrl: String?, rawReason: String? = null): DshWebEntry {
    val url = rawUrl?.trim()
    if (url.isNullOrEmpty()) {
        // A blank reason counts as missing and falls back to MISSING_NOTE.
        val reason = rawReason?.trim().orEmpty()
        return DshWebEntry(
            problem = if (reason.isEmpty()) DshWebEntrySpec.MISSING_NOTE
            else "服务端未提供中继地址：$reason",
        )
    }
    // 只放行 http(s) 地址；scheme 不分大小写比较
    val lower = url.lowercase()
    if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
        // Only the first 60 characters of the url appear in the problem text.
        return DshWebEntry(problem = "服务端给的不是 http(s) 地址：${url.take(60)}（打不开，已置灰）")
    }
    return DshWebEntry(url = url)
}

/** 从服务端状态快照取入口；status 为空时按缺省处理。 */
fun dshWebEntryOf(status: StatusResponse?): DshWebEntry =
    dshWebEntry(status?.dshWebUrl, status?.dshWebReason)

/** 点击处理（纯函数）：仅 [DshWebEntry.enabled] 且有地址时才调用 [opener]。 */
fun openDshWeb(entry: DshWebEntry, opener: (String) -> Boolean): Boolean {
    val url = entry.url
    if (!entry.enabled || url.isNullOrBlank()) return false
    return opener(url)
}
