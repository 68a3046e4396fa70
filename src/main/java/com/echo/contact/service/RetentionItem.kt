/*
 * One draft in a retention plan; label delegates to RetentionPlan.itemLabel for its display text.
 */
package com.echo.contact.service

/**
 * 回收计划中的一条本地录音。
 *
 * @property draft 会议草稿
 * @property bytes 该草稿音频字节数
 * @property why  命中原因（展示用）
 */
data class RetentionItem(
    val draft: MeetingDraft,
    val bytes: Long,
    val why: String,
) {
    val label: String get() = RetentionPlan.itemLabel(this)
}
