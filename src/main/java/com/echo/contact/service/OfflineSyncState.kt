package com.echo.contact.service

/**
 * 推给 UI 的不可变上传状态。
 *
 * @property phase 上传流程的阶段（录制中 / 上传中 / 已离线等）。
 * @property clientId 活跃草稿的 `clientId`（没有就空）。
 * @property pendingSegments 活跃草稿还没成功的音块数。
 * @property confirmedSegments 服务端已收妥的音块数。
 * @property totalSegments 这场录了几块。
 * @property drafts 还保留着的草稿总条数。
 * @property recordingSeconds 录制时长。
 * @property stopped 是不是已经 stop 过。
 * @property retentionNote 草稿保留策略的文案。
 * @property note 给人看的备注。
 * @property nextAttemptAt 下一次尝试的时刻（没有就空）。
 * @property manual 这一轮是不是用户手动触发的。
 */
data class OfflineSyncState(
    val phase: OfflinePhase = OfflinePhase.IDLE,
    val clientId: String = "",
    val pendingSegments: Int = 0,
    val confirmedSegments: Int = 0,
    val totalSegments: Int = 0,
    val drafts: Int = 0,
    val recordingSeconds: Double = 0.0,
    val stopped: Boolean = false,
    val retentionNote: String = "",
    val note: String = "",
    val nextAttemptAt: Long? = null,
    val manual: Boolean = false,
) {
    /** true 表示正在上传。 */
    val busy: Boolean get() = phase == OfflinePhase.UPLOADING

    /** true 表示不在空闲阶段。 */
    val hasWork: Boolean get() = phase != OfflinePhase.IDLE
}
