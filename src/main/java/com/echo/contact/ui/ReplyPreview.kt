package com.echo.contact.ui

/** 回复预览。 */
data class ReplyPreview(
    /** 预览文字。 */
    val text: String,
    /** 是否截断。 */
    val truncated: Boolean,
)
