package com.echo.contact.service

/** 清理说明的人话（「已上传，本地还留着 N 天的备份」那段）。 */
fun audioRetentionNote(days: Int): String = OfflineMeetingRetention.retentionNote(days)

/** 音频字节数的人话。 */
fun humanAudioBytes(bytes: Long): String = RetentionPlan.humanBytes(bytes)
