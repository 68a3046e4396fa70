package com.echo.contact.ui

/** 操作按钮:立即同步 / 正在同步(忙) / 不给。 */
enum class MeetingSyncAction { SYNC_NOW, SYNCING, NONE }
