/*
 * Runs one retry-upload pass for pending drafts when a start command arrives, but only if
 * shouldEnterSyncForeground accepts the draft count and pairing state and syncGate shows nothing
 * running. The pass goes through guard with the drafts' segment count and byte total,
 * runOfflineSync as the work and syncEndOf as the end handler. Every path stops the service if job
 * is null.
 */
package com.echo.contact.service

import android.content.Intent
import android.util.Log
import com.echo.contact.data.PairStore
import java.util.concurrent.CancellationException

/**
 * 启动命令里的补传：该入位且当前无同步在跑时，在同步前台里跑一轮；
 * job 为空时随后关掉服务。
 */
internal suspend fun MeetingMicService.onStartCommandWork(intent: Intent) {
    // 读待补传草稿，读失败当作没有。
    val stale = runCatching { draftStore.pending() }.getOrElse { emptyList() }
    // A missing extra reads as false; it goes inverted to runOfflineSync and unchanged to
    // syncEndOf.
    val autoSync = intent.getBooleanExtra("com.echo.contact.EXTRA_AUTO_SYNC", false)
    // 仅"该同步"时入位：shouldEnterSyncForeground 放行且当前无同步在跑。
    if (shouldEnterSyncForeground(stale.size, PairStore.isPaired(this@onStartCommandWork)) &&
        !MeetingMicService.syncGate.running
    ) {
        try {
            syncForeground.guard(
                totalSegments = stale.sumOf { it.segments.size },
                totalBytes = MeetingMicService.pendingBytesOf(draftStore, stale),
                block = { MeetingMicService.runOfflineSync(this@onStartCommandWork, draftStore, !autoSync) },
                endOf = { sr -> syncEndOf(sr, autoSync) },
            )
        } catch (ce: CancellationException) {
            // Rethrown so cancellation still ends the coroutine instead of setting an error
            // status.
            throw ce
        } catch (e: Throwable) {
            Log.e("MeetingMic", "补传这一轮抛了异常：${e.javaClass.simpleName} ${e.message}")
            MeetingMicService._state.value = MeetingMicService._state.value.copy(syncNote = "补传这一轮出错了（${e.javaClass.simpleName}）：音频都还在手机里，下次接着传")
            MeetingMicService.notifyIfRunning()
        } finally {
            // job 为空时由这里关掉服务。
            if (job == null) stopSelf()
        }
        return
    }
    // 有同步在跑时这一轮没跑，告知用户。
    if (MeetingMicService.syncGate.running) {
        MeetingMicService._state.value = MeetingMicService._state.value.copy(syncNote = "上一次同步还在跑，这一次没跑（等它完再按）")
    }
    if (job == null) stopSelf()
}
