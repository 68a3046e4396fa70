/*
 * Eight states run from idle through local recording and upload to failed or done; the enum itself
 * encodes no transition rules.
 */
package com.echo.contact.service

/** Phase of the offline recording / upload state machine. */
enum class OfflinePhase {
    IDLE,                   // 空闲
    RECORDING_LOCAL,        // 本地录制中
    WAITING_UPLOAD,         // 等待上传
    UPLOADING,              // 上传中
    UNREACHABLE,            // 服务器连不上
    WAITING_MEETING_END,    // 等会议结束
    FAILED,                 // 失败
    DONE,                   // 完成
}
