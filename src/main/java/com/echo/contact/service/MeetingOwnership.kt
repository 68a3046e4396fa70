/*
 * Classifies who owns the server's active meeting and turns the result into a status line, a
 * one-cell label and a body sentence. meetingOwnership's answer feeds the three text functions,
 * each an exhaustive when over MeetingOwner, so adding an enum value forces every one to be
 * updated.
 */
package com.echo.contact.service

import java.util.Locale

/**
 * 判断在录的会属于谁：先按 clientId 对本地稿，再按 serverMeetingId 对本地稿，
 * 最后看 source。本地稿列表为 null 且有 clientId 时归 UNKNOWN。
 */
internal fun meetingOwnership(
    active: Boolean,
    source: String = "",
    clientId: String = "",
    serverMeetingId: Int = 0,
    local: List<LocalDraftRef>? = emptyList(),
    localRecording: Boolean = false
): MeetingOwner {
    if (!active) return MeetingOwner.NONE
    val cid = clientId.trim()
    // Whether a match counts as recording or uploading depends only on localRecording, not on the
    // server data.
    val mine = if (localRecording) MeetingOwner.MINE_RECORDING else MeetingOwner.MINE_UPLOADING
    if (cid.isNotEmpty()) {
        // 本地稿不可知 → 不判；有 clientId 但本地没有 → 别的手机
        if (local == null) return MeetingOwner.UNKNOWN
        // A non-empty clientId decides alone: source and serverMeetingId are never consulted on
        // this path.
        return if (local.any { it.clientId == cid }) mine else MeetingOwner.OTHER_PHONE
    }
    // 没有 clientId：本地稿里有同一个服务端会议 id 就是自己的
    if (local != null && serverMeetingId > 0 &&
        local.any { it.serverMeetingId > 0 && it.serverMeetingId == serverMeetingId }
    ) return mine
    // Reached without a clientId and without a draft id match, including when local is null; " PC
    // " normalises to pc.
    return when (source.trim().lowercase(Locale.ROOT)) {
        "pc" -> MeetingOwner.PC
        "phone" -> MeetingOwner.OTHER_PHONE
        else -> MeetingOwner.UNKNOWN
    }
}

/** 一行简短的归属说明 */
internal fun meetingOwnerTrailing(owner: MeetingOwner): String = when (owner) {
    MeetingOwner.NONE -> "未在录音"
    MeetingOwner.MINE_RECORDING -> "这台手机在录音"
    MeetingOwner.MINE_UPLOADING -> "手机上这场的录音还在上传"
    MeetingOwner.PC -> "电脑在录音"
    MeetingOwner.OTHER_PHONE -> "另一台设备在录音"
    MeetingOwner.UNKNOWN -> "会议在录音"
}

/** 单格字条：最短的版本 */
internal fun meetingOwnerCell(owner: MeetingOwner): String = when (owner) {
    MeetingOwner.NONE -> "未在录音"
    // Everything still recording, whoever owns it, shares one label; only uploading differs.
    MeetingOwner.MINE_RECORDING, MeetingOwner.PC,
    MeetingOwner.OTHER_PHONE, MeetingOwner.UNKNOWN -> "录音中"
    MeetingOwner.MINE_UPLOADING -> "上传中"
}

/**
 * 正文提示句。文案里一律带「这场/那场」，说清是哪一场。
 */
internal fun meetingOwnerNote(
    owner: MeetingOwner,
    confirmedSegments: Int = 0,
    totalSegments: Int = 0
): String = when (owner) {
    MeetingOwner.NONE -> ""
    MeetingOwner.MINE_RECORDING ->
        "正在用这台手机的麦克风录音：声音先存手机里，网通就顺手传给 ECHO"
    MeetingOwner.MINE_UPLOADING -> buildString {
        append("手机上这场的录音还在上传")
        // 总段数未知（0）时不显示进度，免得出现 0/0
        if (totalSegments > 0) {
            // Confirmed counts are clamped into range, so 7 of 5 shows 5/5 and -1 shows 0/5.
            append("：已传 ${confirmedSegments.coerceIn(0, totalSegments)}/$totalSegments 段")
        }
        append("（这场是手机录的、录音已经停了：不用再按「结束」，传完就会开始转写）")
    }
    MeetingOwner.PC ->
        "ECHO 那台电脑正在录音（不是这台手机）：那场在电脑上开始、也在电脑上结束"
    MeetingOwner.OTHER_PHONE ->
        "另一台手机在录音（不是这台手机）：那场是别的设备发起的，这里不遥控它"
    MeetingOwner.UNKNOWN ->
        "ECHO 上有一场会议在录，但这台手机认不出是不是自己那场（服务端没说是谁录的）：先不碰它"
}
