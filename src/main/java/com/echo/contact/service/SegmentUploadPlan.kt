/*
 * Runs one round of segment uploads in parallel and reports which segments succeeded, failed or
 * were skipped, plus the acknowledged seq watermark. run sorts the segments and launches one
 * coroutine per segment inside coroutineScope, so it returns only after every child has finished.
 * A semaphore caps how many uploads run at once. Each upload goes through shipSafely, which turns
 * timeouts and ordinary exceptions into Failed outcomes. Successes feed contiguousAcknowledged
 * under a lock, and a shared failure flag makes segments that get a permit later skip their
 * upload.
 */
package com.echo.contact.service

import java.util.Collections
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * 在已确认水位之上，按 [plannedSeqs]（升序遍历）对照 [doneSeqs]（本轮已确认成功的 seq），
 * 推进**连续前缀**水位并返回新水位。
 *
 * 只收"水位恰好的下一段"：连续且已成功，就把水位推到它；一旦碰到第一个缺口就停止。
 * 低于或等于 [acknowledged] 的段不改变水位。
 */
fun contiguousAcknowledged(
    acknowledged: Int,
    plannedSeqs: List<Int>,
    doneSeqs: Set<Int>,
): Int {
    // Example: acknowledged 2, plannedSeqs [5,3,4,6], doneSeqs {3,5}. After sorting, 3 moves the
    // watermark to 3; 4 is not done, so the loop stops and returns 3, even though 5 is done.
    var acked = acknowledged
    for (seq in plannedSeqs.sorted()) {
        // A duplicate seq equal to the current watermark is skipped here, so duplicates do not
        // break the loop.
        if (seq <= acked) continue          // 已确认范围，不碰
        if (seq == acked + 1 && seq in doneSeqs) acked = seq   // 连续且成功 → 推进
        else break                          // 碰到第一个缺口，停止
    }
    // The result is never below acknowledged; an empty plan or an immediate gap returns it
    // unchanged.
    return acked
}

/**
 * SegmentUploadPlan —— 分段上传的**并发编排**。
 *
 * 本对象负责上传阶段分段上传的并发上限、顺序水位和失败语义：
 * - **并发上限**：[DEFAULT_CONCURRENCY] / [MAX_CONCURRENCY] 固定为 3；
 * - **失败集中**：先失败的段**不中断**同一轮已经在飞的上传；
 *   出现失败后，还没拿到 permit 的段不再发送，记入 skipped，留给下一轮补跑；
 * - 调用方按返回结果（成功段、失败段、跳过段、连续确认水位）自行决策。
 *
 * 本对象输入 `(segments, shipper)`，输出 `SegmentUploadRound`。
 */
object SegmentUploadPlan {

    /**
     * Valid concurrency is 1..3, so requests of 0 or 10 become 1 or 3.
     */
    const val MIN_CONCURRENCY: Int = 1
    const val DEFAULT_CONCURRENCY: Int = 3
    const val MAX_CONCURRENCY: Int = 3

    /**
     * 把用户/调用方给定的并发数夹到 [MIN_CONCURRENCY, MAX_CONCURRENCY] 区间；
     * 负数 / 0 / 超过上限都收敛。
     */
    fun normalizedConcurrency(requested: Int): Int =
        requested.coerceIn(MIN_CONCURRENCY, MAX_CONCURRENCY)

    /**
     * 并发执行分段上传并收敛结果。
     *
     * @param segments      待上传的段落。
     * @param acknowledged  已确认的段号水位起点。
     * @param concurrency   并发槽位，[normalizedConcurrency] 会自动收敛。
     * @param perSegmentBudgetMs 单段墙钟预算，0 或负数表示不设单段超时。默认 20 分钟。
     * @param shipper       将单段传到服务端，直接返回 [SegmentShipOutcome]。
     * @param onSucceeded   每段成功后以该段结果与当前连续 ack 水位回调；失败和跳过的段都不调用。
     *
     * 不变式：
     * - 永不在**持有 permit 外**做任何网络调用（否则并发份额不成立）；
     * - **第一次失败不会中断同一轮已经在飞的上传**；之后才轮到的段记为跳过。
     */
    suspend fun run(
        segments: List<DraftSegment>,
        acknowledged: Int = 0,
        concurrency: Int = DEFAULT_CONCURRENCY,
        perSegmentBudgetMs: Long = 20 * 60 * 1000L,
        shipper: SegmentShipper,
        onSucceeded: (suspend (SegmentShipOutcome.Ok, Int) -> Unit)? = null,
    ): SegmentUploadRound {
        // Sorting makes the launch order follow seq, whatever order the caller passed.
        val sorted = segments.sortedBy { it.seq }
        // With no segments the shipper and onSucceeded are never called, and the watermark comes
        // back unchanged.
        if (sorted.isEmpty()) {
            return SegmentUploadRound(
                acknowledged = acknowledged,
            )
        }
        // This is the sorted, full list of seqs for the round; contiguousAcknowledged compares it
        // against doneSeqs to find the first gap.
        val plannedSeqs = sorted.map { it.seq }
        val channel = Semaphore(normalizedConcurrency(concurrency))
        // A plain set: it is read and written only inside synchronized(doneLock).
        val doneSeqs = LinkedHashSet<Int>()
        val doneLock = Any()
        val okSeqs = Collections.synchronizedList(mutableListOf<Int>())
        val failures = Collections.synchronizedList(mutableListOf<SegmentUploadFailure>())
        val skipped = Collections.synchronizedList(mutableListOf<Int>())
        // Starts at the caller's watermark and only grows, because contiguousAcknowledged never
        // returns less than its input.
        val acknowledgedPrefix = AtomicInteger(acknowledged)
        val sawFailure = AtomicBoolean(false)

        // If a child throws, for example from onSucceeded or a rethrown cancellation,
        // coroutineScope cancels the other uploads and rethrows.
        coroutineScope {
            sorted.forEach { seg ->
                launch {
                    channel.withPermit {
                        // The flag is checked only after a permit is acquired, so uploads already
                        // running finish normally. Example: with 3 permits, seg 2 fails while 1
                        // and 3 are uploading; both still finish, and later segments that then get
                        // a permit go into skipped.
                        if (sawFailure.get()) {
                            skipped += seg.seq
                            return@withPermit
                        }
                        when (val outcome = shipSafely(seg, perSegmentBudgetMs, shipper)) {
                            is SegmentShipOutcome.Ok -> {
                                // Adding to doneSeqs and recomputing the prefix under one lock
                                // keeps two successes finishing together from computing the
                                // watermark from a stale set.
                                val contiguousAck = synchronized(doneLock) {
                                    doneSeqs += seg.seq
                                    acknowledgedPrefix.updateAndGet { current ->
                                        contiguousAcknowledged(current, plannedSeqs, doneSeqs)
                                    }
                                }
                                okSeqs.add(seg.seq)
                                // The callback runs while the permit is held, so a slow callback
                                // delays other segments. contiguousAck can be below seg.seq if an
                                // earlier seq has not succeeded yet.
                                onSucceeded?.invoke(outcome, contiguousAck)
                            }
                            is SegmentShipOutcome.Failed -> {
                                failures += SegmentUploadFailure(
                                    seq = seg.seq,
                                    failure = outcome.failure,
                                    note = outcome.note,
                                    retryable = outcome.retryable,
                                )
                                // The flag is set only after the failure is recorded; segments
                                // that already passed their check keep uploading.
                                sawFailure.set(true)
                            }
                        }
                    }
                }
            }
        }

        // Completion order is arbitrary, so each list is sorted before it is returned.
        return SegmentUploadRound(
            okSeqs.sorted(),
            failures.sortedBy { it.seq },
            acknowledgedPrefix.get(),
            skipped.sorted(),
        )
    }

    private suspend fun shipSafely(
        seg: DraftSegment,
        budgetMs: Long,
        shipper: SegmentShipper,
    ): SegmentShipOutcome {
        return try {
            // A budget of 0 or less means no timeout.
            if (budgetMs > 0L) {
                withTimeout(budgetMs) { shipper.ship(seg) }
            } else {
                shipper.ship(seg)
            }
        } catch (e: TimeoutCancellationException) {
            SegmentShipOutcome.Failed(
                seq = seg.seq,
                failure = SyncFailure.UNREACHABLE,
                note = "第 ${seg.seq} 段上传超时 —— 这段太大 / 网太慢（单段最多等 ${budgetMs / 1000} 秒还没传完）。" +
                    "重试中：已传过的段不会重传，下次从第 ${seg.seq} 段接着传",
                retryable = true,
            )
        } catch (e: CancellationException) {
            // 外层协程被取消（整轮放弃），向上抛，不当成业务失败。
            throw e
        } catch (e: Exception) {
            // 其余异常按可重试的临时失败处理。
            SegmentShipOutcome.Failed(
                seq = seg.seq,
                failure = SyncFailure.UNREACHABLE,
                note = "第 ${seg.seq} 段上传时抛了异常：${e.javaClass.simpleName}${e.message?.let { "（$it）" } ?: ""}",
                retryable = true,
            )
        }
    }
}
