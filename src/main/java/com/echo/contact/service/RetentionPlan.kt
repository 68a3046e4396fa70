/*
 * Holds the drafts a retention pass would act on, plus the kept count and total bytes. count and
 * nothingToDo derive from items, and the companion builds per-item labels.
 */
package com.echo.contact.service

/**
 * 本地录音回收计划：待处理条目、保留数量与字节总数。
 */
data class RetentionPlan(
    val items: List<RetentionItem>,
    val kept: Int,
    val bytes: Long,
) {
    val count: Int get() = items.size
    val nothingToDo: Boolean get() = items.isEmpty()

    companion object {
        /** 单条标签：时间 + 段数 + 占用（+ 结束时间） */
        fun itemLabel(item: RetentionItem): String {
            val d = item.draft
            val sb = StringBuilder()
            // A blank start time shows a placeholder, and the end time is appended only when it is
            // non-blank.
            sb.append(d.startedAt.ifBlank { "时间不明" })
            sb.append(" · ").append(d.segments.size).append(" 段")
            sb.append(" · ").append(humanBytes(item.bytes))
            if (d.endedAt.isNotBlank()) sb.append(" · 结束于 ").append(d.endedAt)
            return sb.toString()
        }

        fun humanBytes(bytes: Long): String {
            // Negative byte counts print as "0 B".
            val b = if (bytes < 0) 0L else bytes
            // Thresholds are binary multiples of 1024; for example, 1572864 bytes gives 1.5 MB.
            return when {
                b >= 1024L * 1024 * 1024 -> "%.2f GB".format(b / 1024.0 / 1024.0 / 1024.0)
                b >= 1024L * 1024 -> "%.1f MB".format(b / 1024.0 / 1024.0)
                b >= 1024L -> "%.0f KB".format(b / 1024.0)
                else -> "$b B"
            }
        }
    }
}
