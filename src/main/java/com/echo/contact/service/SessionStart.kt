package com.echo.contact.service

/**
 * 开始一场会的结果：[draft] 为会的草稿；[note] 为附带的说明文字（默认为空）。
 */
data class SessionStart(
    val draft: MeetingDraft,
    val note: String = "",
)
