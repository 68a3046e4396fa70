/*
 * Builds user-facing notes for failed segment uploads and formats segment sizes in B, KB or MB.
 */
package com.echo.contact.service

import java.io.InterruptedIOException
import java.net.SocketTimeoutException
import java.util.Locale

fun isUploadTimeout(e: Throwable): Boolean = e is InterruptedIOException

fun uploadFailureNote(seq: Int, bytes: Int, e: Throwable): String {
    val head = "第 $seq 段（${megabytesText(bytes)}）"
    val resume = "重试中：已传过的段不会重传，下次从第 $seq 段接着传"
    return when {
        // SocketTimeoutException is itself an InterruptedIOException, so it must be tested first
        // to get its own message.
        e is SocketTimeoutException ->
            "$head 上传超时 —— 这段太大 / 网太慢（连续 960 秒一个字节都没传出去）。$resume"
        isUploadTimeout(e) ->
            "$head 上传超时 —— 这段太大 / 网太慢（单段最多等 1200 秒还没传完）。$resume"
        else -> "$head 没发出去：${e.javaClass.simpleName}${e.message?.let { "（$it）" } ?: ""}"
    }
}

fun megabytesText(bytes: Int): String {
    if (bytes <= 0) return "0 B"
    val kb = bytes / 1024.0
    val mb = kb / 1024.0
    return when {
        mb >= 1.0 -> String.format(Locale.US, "%.1f MB", mb)
        // Locale.US keeps the decimal point: 2048 gives 2 KB, 1572864 gives 1.5 MB, and 500 stays
        // 500 B.
        kb >= 1.0 -> String.format(Locale.US, "%.0f KB", kb)
        else -> "$bytes B"
    }
}
