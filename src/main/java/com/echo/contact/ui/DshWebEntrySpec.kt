/*
 * Fixed texts for the DSH web entry; MISSING_NOTE embeds EXPECTED_FIELD, so the two change
 * together.
 */
package com.echo.contact.ui

object DshWebEntrySpec {
    /** 入口标题。 */
    const val TITLE = "DSH 标准版网页"

    /** 标题下的说明。 */
    const val SUBTITLE = "经中继 · 只读，在 App 内打开"

    /** 打开按钮的文字。 */
    const val OPEN_LABEL = "打开"

    /** 缺省备注，带期望的字段名。 */
    const val EXPECTED_FIELD = "dshWebUrl"
    const val MISSING_NOTE = "服务端未提供中继地址（期望字段 $EXPECTED_FIELD）"
}
