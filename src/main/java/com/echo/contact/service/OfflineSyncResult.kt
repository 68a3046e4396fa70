package com.echo.contact.service

/**
 * 一轮上传扫完之后算出的“结果”。纯算出来的值，不碰任何副作用。
 *
 * @property phase 上传流程的阶段。
 * @property drafts 当前还有几条草稿。
 * @property confirmedSegments 服务端已收妥的块数。
 * @property totalSegments 这轮录了几块。
 * @property pendingSegments 还有几块没成功。
 * @property stopped 是不是已经 stop 过。
 * @property roundSucceeded 这轮成功了几块。
 * @property roundFailed 这轮失败了几块。
 * @property note 给人看的原始备注。
 * @property manual 这一轮是不是用户手动点的。
 */
data class OfflineSyncResult(
    val phase: OfflinePhase = OfflinePhase.IDLE,
    val drafts: Int = 0,
    val confirmedSegments: Int = 0,
    val totalSegments: Int = 0,
    val pendingSegments: Int = 0,
    val stopped: Boolean = false,
    val roundSucceeded: Int = 0,
    val roundFailed: Int = 0,
    val note: String = "",
    val manual: Boolean = false,
) {
    /**
     * 把结果拼成对外的 [OfflineSyncState]。录制中且有活跃草稿时，块数取活跃草稿那边的。
     *
     * @param active 当前活跃草稿；null 代表没有。
     * @param fallbackNote [note] 为空白时用的文案。
     * @param retentionNote 原样带给 [OfflineSyncState.retentionNote] 的文案。
     */
    fun toState(
        active: MeetingDraft? = null,
        fallbackNote: String = "",
        retentionNote: String = "",
    ): OfflineSyncState = OfflineSyncState(
        phase = phase,
        clientId = active?.clientId.orEmpty(),
        pendingSegments = if (phase == OfflinePhase.RECORDING_LOCAL && active != null) active.pendingSegments else pendingSegments,
        confirmedSegments = if (phase == OfflinePhase.RECORDING_LOCAL && active != null) active.confirmedSegments else confirmedSegments,
        totalSegments = if (phase == OfflinePhase.RECORDING_LOCAL && active != null) active.segments?.size ?: totalSegments else totalSegments,
        drafts = drafts,
        recordingSeconds = 0.0,
        stopped = stopped,
        retentionNote = retentionNote,
        note = note.ifBlank { fallbackNote },
        manual = manual,
    )
}
