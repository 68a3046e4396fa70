/*
 * The phone recording and upload state that MeetingMicService publishes process-wide and the
 * screens read: one name per value, written by the service and read as is.
 */
package com.echo.contact.service

data class MicState(
    val active: Boolean = false,
    val paused: Boolean = false,
    /** 麦克风电平 0..1。 */
    val level: Float = 0f,
    /** 这场会已录的秒数。 */
    val elapsedSeconds: Double = 0.0,
    /** 当前这一段已攒的秒数。 */
    val segmentElapsedSeconds: Double = 0.0,
    val error: String = "",
    /** 已被 ECHO 确认的段数。 */
    val sent: Int = 0,
    val startedAt: String = "",
    val segmentSeconds: Int = AppPrefs.DEFAULT_SEGMENT_SECONDS,
    val syncPhase: OfflinePhase = OfflinePhase.IDLE,
    val syncNote: String = "",
    /** 一轮补传正在跑。 */
    val syncBusy: Boolean = false,
    val syncPending: Int = 0,
    val syncConfirmed: Int = 0,
    val syncTotal: Int = 0,
    val syncDrafts: Int = 0,
    /** 段格式的说明（FLAC 退成 WAV 时的原因）。 */
    val formatNote: String = "",
    /** 结束录音时的说明（尾段、没录到音频）。 */
    val stopNote: String = "",
)
