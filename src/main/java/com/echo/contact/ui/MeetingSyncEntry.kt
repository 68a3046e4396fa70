/*
 * The panel's state is held as one value whose equality covers every constructor field, so any
 * change gives an unequal entry.
 */
package com.echo.contact.ui

/**
 * 同步面板渲染需要的全部数据,一次算好、整体替换。
 */
data class MeetingSyncEntry(
    val visible: Boolean,           // 面板本身要不要显示
    val pendingSegments: Int,
    val drafts: Int,
    val title: String,
    val progress: String,
    val note: String,
    val earliestLabel: String,
    val action: MeetingSyncAction,
    val actionLabel: String,
    val failed: Boolean,
    val waitingMeetingEnd: Boolean,
) {
    /**
     * busy is derived from action, so it is true only while SYNCING.
     */
    val busy: Boolean get() = action == MeetingSyncAction.SYNCING
}
