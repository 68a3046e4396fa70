package com.echo.contact.ui

import com.echo.contact.data.dto.CommandItem

/**
 * 在命令列表里找刚发出的那条：id 比发送前的最大 id 新、来源是 `mobile`、
 * 文字与发送的完全相同（不是子串匹配）。找不到返回 null。
 */
fun pickSubmitted(items: List<CommandItem>, text: String, maxIdBefore: Int): CommandItem? =
    items.firstOrNull {
        (it.id ?: 0) > maxIdBefore && it.source == "mobile" && it.text == text
    }
