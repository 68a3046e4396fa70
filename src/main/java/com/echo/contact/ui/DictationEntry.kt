/*
 * Decides whether press-to-talk recording may start, and which reason text to show when it cannot.
 * dictationGate checks its flags in a fixed order and returns the first matching Blocked reason,
 * or Go if none match. micFailReason picks a reason after opening the mic fails. listenHoldsMic
 * turns a ListenState phase into the listening flag.
 */
package com.echo.contact.ui

import com.echo.contact.service.ListenState

/** 「按住说话」启动守卫：判定能否开始录音，并给出不能开始时的原因文案。 */

const val DICTATE_NO_PERMISSION = "没给麦克风权限：点「允许」或去系统设置打开它（这次没开始录）"

const val DICTATE_ALREADY = "已经在录了：说完点「说完了」，再按不会重新开始"

const val DICTATE_CANCELED = "这次录音取消了，没有发出去"

const val DICTATE_MIC_MEETING = "麦克风正被会议录音占用：先结束会议录音（这次没开始录）"

const val DICTATE_MIC_LISTEN = "麦克风正被「一直听着」占用：去「指令」页停掉它"

/** 起麦失败且没有已知占用方时的原因。 */
const val DICTATE_MIC_UNAVAILABLE = "开不了麦克风（被别的应用占着，或设备不给开）：这次没开始录"

/** 录音期间麦克风一个字都没收到时的原因。 */
const val DICTATE_SILENT = "麦克风一个字都没收到（多半被占着）：这次没有录音，已停止"

/** 「一直听着」处于启动中或监听中时视为占着麦克风。 */
fun listenHoldsMic(phase: ListenState.Phase): Boolean =
    phase == ListenState.Phase.STARTING || phase == ListenState.Phase.LISTENING

/** 依次检查权限、是否已在录、会议录音、「一直听着」，全部通过才放行。 */
fun dictationGate(
    hasPermission: Boolean,
    alreadyRecording: Boolean,
    meetingRecording: Boolean,
    listening: Boolean,
): DictationGate = when {
    // Permission is checked first, so this reason wins even when the mic is also busy.
    !hasPermission -> DictationGate.Blocked(DICTATE_NO_PERMISSION)
    // If already recording and meeting recording are both true, the user sees DICTATE_ALREADY.
    alreadyRecording -> DictationGate.Blocked(DICTATE_ALREADY)
    meetingRecording -> DictationGate.Blocked(DICTATE_MIC_MEETING)
    listening -> DictationGate.Blocked(DICTATE_MIC_LISTEN)
    else -> DictationGate.Go
}

/** 起麦失败时按占用方给出原因：会议录音、「一直听着」，否则为通用原因。 */
fun micFailReason(meetingRecording: Boolean, listening: Boolean): String = when {
    // Same priority as the gate: when both hold, the meeting recording is named before
    // always-listening.
    meetingRecording -> DICTATE_MIC_MEETING
    listening -> DICTATE_MIC_LISTEN
    else -> DICTATE_MIC_UNAVAILABLE
}
