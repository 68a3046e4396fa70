/*
 * Handles the foreground notification and locks for one sync session and keeps only the state that
 * decides what to ask the host for. The expected order is begin, then any number of progress
 * calls, then finish. progress does nothing unless the session is active. foregroundOwned decides
 * whether finish removes the foreground, and locksHeld guards releasing so the locks are never
 * released twice.
 */
package com.echo.contact.service

import java.util.Locale

/**
 * The foreground-service / lock lifecycle for one sync session. Every platform call
 * (foreground start/update/stop, lock acquire/extend/release, finish post) goes through
 * [SyncForegroundHost]; this class owns only the decisions and the [active]/[foregroundOwned]/
 * [locksHeld] state.
 */
class SyncForeground(private val host: SyncForegroundHost) {
    var active = false
        private set

    /** true while this session owns the foreground notification; false while a recording owns it. */
    var foregroundOwned = false
        private set

    var locksHeld = false
        private set

    /**
     * Starts at 300,000 ms (five minutes), and begin replaces it.
     */
    var lockTimeoutMs: Long = 5L * 60_000L
        private set

    /** Start a sync session. A second call while [active] is a no-op and returns false. Starts the
     *  foreground, owns it only if the host has no recording foreground, and acquires the locks with a
     *  timeout scaled to [totalBytes]; returns true when the session was started. */
    fun begin(totalSegments: Int, totalBytes: Long): Boolean {
        if (active) return false
        active = true
        lockTimeoutMs = uploadLockTimeoutMs(totalBytes)
        host.ensureChannel()
        host.startForeground(syncBeginText(totalSegments))
        // This is checked after starting the foreground: when a recording already holds it, finish
        // leaves it in place.
        foregroundOwned = !host.recordingForeground()
        host.acquireLocks(lockTimeoutMs)
        locksHeld = true
        return true
    }

    /** Per-step progress: extend the locks to the largest timeout the session has seen, and update the
     *  foreground text — never lowers the timeout as later/smaller files report progress. */
    fun progress(p: SyncProgress) {
        if (!active) return
        // For example, if begin set timeout T from the total bytes, a later file whose own timeout
        // is smaller leaves T unchanged.
        lockTimeoutMs = maxOf(lockTimeoutMs, uploadLockTimeoutMs(p.currentBytes))
        host.updateForeground(syncNotifyText(p))
        host.extendLocks(lockTimeoutMs)
    }

    /** End the session: drop the foreground (only if we own it), release the locks, then post the
     *  finish notification for every end except [SyncEnd.Nothing] and [SyncEnd.Quiet]. */
    fun finish(end: SyncEnd) {
        // Finishing an inactive session still drops any held locks but posts nothing.
        if (!active) { releaseAll(); return }
        active = false
        if (foregroundOwned) {
            host.stopForegroundRemove()
            foregroundOwned = false
        }
        releaseAll()
        if (end !is SyncEnd.Nothing && end !is SyncEnd.Quiet) {
            // The flag is true for Failed and Cancelled.
            host.postFinish(syncFinishText(end), end !is SyncEnd.Done)
        }
    }

    fun releaseAll() {
        // Repeated calls after the first do nothing until begin acquires the locks again.
        if (!locksHeld) return
        locksHeld = false
        host.releaseLocks()
    }
}

/*
 * Supplies the constants and pure functions a foreground service needs to wrap one upload session:
 * notification text built from progress snapshots and end states, plus a wake-lock timeout sized
 * by the bytes to send. `guard` ties them together by calling begin, running the block, and
 * reporting either the `endOf` result or a Cancelled note, with `releaseAll` always last.
 */
// ─────────────────────────────────────────────────────────────────────────────
// 同步专用前台通道：把一次补传会话包进前台 service 时用到的常量与纯函数
// （通知文字、唤醒锁超时、会话生命周期包装）。
// ─────────────────────────────────────────────────────────────────────────────

/** 同步专用通知通道 id。 */
const val SYNC_CHANNEL_ID = "echo_sync"

/** 同步通道名。 */
const val SYNC_CHANNEL_NAME = "补传会议录音"

/** 同步通知标题。 */
const val SYNC_NOTIFY_TITLE = "正在上传会议录音"

/** 同步唤醒锁 tag（PowerManager wake lock tag，形如 echo:sync-upload）。 */
const val SYNC_WAKE_LOCK_TAG = "echo:sync-upload"

/** Wi‑Fi 锁 tag。 */
const val SYNC_WIFI_LOCK_TAG = "echo:sync-wifi"

// ── 动态唤醒锁超时公式 ─────────────────────────────────────────────────────
// 锁预算跟「这次要传多少字节」成正比：用保守传速下限 LOCK_FLOOR_BYTES_PER_SEC 估算传输耗时，
// 再加一个固定余量 RESERVE_LOCK_MS，最后钳到 [MIN_LOCK_MS, MAX_LOCK_MS]。
const val MIN_LOCK_MS = 5L * 60_000L          // 下限：5 分钟
const val MAX_LOCK_MS = 30L * 60_000L         // 硬上限：30 分钟
const val RESERVE_LOCK_MS = 5L * 60_000L      // 余量：覆盖连接等固定开销
const val LOCK_FLOOR_BYTES_PER_SEC = 32L * 1024L // 保守传速下限（32KB/s）

/**
 * 计算补传应持有的唤醒锁超时（毫秒）：按本次要传的总字节除以保守传速下限、加余量，再钳到
 * [MIN_LOCK_MS, MAX_LOCK_MS]。bytes ≤ 0（无可传）→ 用最小下限。纯函数。
 */
fun uploadLockTimeoutMs(bytes: Long): Long {
    if (bytes <= 0L) return MIN_LOCK_MS
    // Integer division truncates. 10 MiB (10,485,760 bytes) gives 320 s, which is 320,000 ms.
    // Anything under 32,768 bytes contributes 0 ms.
    val transferMs = (bytes / LOCK_FLOOR_BYTES_PER_SEC) * 1000L
    // Continuing the example, 320,000 + 300,000 = 620,000 ms, about 10.3 minutes.
    val total = transferMs + RESERVE_LOCK_MS
    // A total below 5 minutes cannot occur once bytes are positive, because the reserve alone
    // equals the minimum. More than 49,152,000 bytes (1,500 s of transfer) reaches the 30-minute
    // cap.
    return total.coerceIn(MIN_LOCK_MS, MAX_LOCK_MS)
}

/** 字节数 → 可读 MB（按 1024×1024 计；≤0 返回空串；纯函数，给通知文字用）。 */
fun humanMb(bytes: Long): String = if (bytes <= 0) "" else "%.1f MB".format(Locale.US, bytes / 1_048_576.0)

/**
 * 把一条进度事件渲染成通知文字（纯函数）。
 * 例：总段未知 →「正在把手机里的录音传给 ECHO…」；有进行中段 →
 *     「已传 3/7 段（第 5 段 4.2 MB）」；无进行中段且已知总数 →「已传 7/7 段」。
 */
fun syncNotifyText(p: SyncProgress): String {
    if (p.totalSegments <= 0) return "正在把手机里的录音传给 ECHO…"
    val head = "已传 ${p.confirmedSegments}/${p.totalSegments} 段"
    // A sequence of 0 or less means no segment is in flight, so only the count is shown.
    if (p.currentSeq <= 0) return head
    // `humanMb` returns an empty string when `currentBytes` is 0 or less, so the size is dropped.
    // For example, 4,404,019 bytes renders as "4.2 MB".
    val where = humanMb(p.currentBytes).let {
        if (it.isBlank()) "第 ${p.currentSeq} 段" else "第 ${p.currentSeq} 段 $it"
    }
    return "$head（$where）"
}

/** 开工一瞬间的通知文字：有可传段数给「已传 0/N 段（准备中）」，否则兜底文案。 */
fun syncBeginText(totalSegments: Int): String =
    if (totalSegments <= 0) "正在把手机里的录音传给 ECHO…"
    else "已传 0/$totalSegments 段（准备中）"

/**
 * 一次补传会话能不能进前台（决定要不要拿锁 + 起前台服务）—— 纯函数。
 *
 * 只有已连接 ECHO 且真有待传草稿段才返回 true；没连上 / 没待传 → false。
 */
fun shouldEnterSyncForeground(pendingDrafts: Int, paired: Boolean = true): Boolean =
    paired && pendingDrafts > 0

/**
 * 结束通知文字（纯函数，给 Service 显示最终结果）。
 *  · Done        → 「已传完 7 段（2 场）：ECHO 那边已经开始转写」
 *  · Failed      → 「补传没成：<reason>」
 */
fun syncFinishText(end: SyncEnd): String = when (end) {
    is SyncEnd.Done ->
        if (end.transcribing) "已传完 ${end.segments} 段（${end.drafts} 场）：ECHO 那边已经开始转写"
        else "已传完 ${end.segments} 段（${end.drafts} 场），但还没收到收尾确认（没有收尾就不会出文字）"
    is SyncEnd.Failed -> "补传没成：${end.reason.ifBlank { "原因不明" }}"
    is SyncEnd.Cancelled -> end.reason.ifBlank { "补传被打断了，剩下的段下次接着传" }
    is SyncEnd.Nothing -> end.reason
    is SyncEnd.Quiet -> end.reason
}

/**
 * 把补传中途抛出的异常翻成说人话的「被打断」文案（异常类名 + 非空消息）。纯函数。
 */
fun syncInterruptNote(t: Throwable): String {
    // A null or blank message leaves out the colon part, so only the exception class name appears.
    val detail = t.message?.takeIf { it.isNotBlank() }?.let { "：$it" }.orEmpty()
    return "补传被打断（${t.javaClass.simpleName}$detail），剩下的段下次接着传"
}

/**
 * 把一次补传会话包进前台服务生命周期：
 *   开工 [begin]，跑完按 [endOf] 的结果 [finish]；[block] 或收口抛出时改为 [finish] 一个
 *   [SyncEnd.Cancelled]（文案见 [syncInterruptNote]）再把异常原样抛出；[releaseAll] 在任何出口都会跑。
 */
suspend fun <T> SyncForeground.guard(
    totalSegments: Int,
    totalBytes: Long,
    block: suspend () -> T,
    /** 跑完的结果 → 怎么对外说。 */
    endOf: (T) -> SyncEnd,
): T {
    begin(totalSegments, totalBytes)
    try {
        // `endOf` is evaluated inside the try, so an exception from it is also reported as
        // Cancelled and rethrown.
        val result = block()
        finish(endOf(result))
        return result
    } catch (t: Throwable) {
        // 中途被打断：把异常翻成「被打断」的结束状态，剩下的段下次接着传。
        finish(SyncEnd.Cancelled(syncInterruptNote(t)))
        // Every Throwable is rethrown unchanged after being reported, including coroutine
        // cancellation, so callers still see the failure.
        throw t
    } finally {
        // Runs after `finish` on both the success and failure paths.
        releaseAll()
    }
}
