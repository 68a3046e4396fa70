/*
 * Component health counts plus a label. A total of zero gives a waiting hint instead of a healthy
 * ratio.
 */
package com.echo.contact.ui

/** 给用户看的组件摘要。没拉到数据时给提示，而不是假装"全部正常"。*/
data class ComponentSummary(
    val healthy: Int,
    val disabled: Int,
    val broken: Int,
    val total: Int,
) {
    val label: String
        get() {
            if (total == 0) return "组件状态还读不到（连上 ECHO 就有了）"
            // Healthy 3, total 5, disabled 1, broken 1 gives "3/5 组件正常 · 1 未启用 · 1 异常". Zero
            // counts are omitted.
            val parts = StringBuilder("$healthy/$total 组件正常")
            if (disabled > 0) parts.append(" · $disabled 未启用")
            if (broken > 0) parts.append(" · $broken 异常")
            return parts.toString()
        }
}
