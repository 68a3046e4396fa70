package com.echo.contact.service

/** 补传会话进度快照 —— 让前台服务把「已传几段」刷到通知。 */
data class SyncProgress(
    val drafts: Int,
    val totalSegments: Int,
    val confirmedSegments: Int,
    val pendingSegments: Int,
    /** 当前正在传的段序号；0 = 没在传。 */
    val currentSeq: Int,
    /** 刚确认的段数；0 = 没有。 */
    val justConfirmed: Int = 0,
    /** 当前段的字节数；0 = 还没字节信息。 */
    val currentBytes: Long = 0L,
)
