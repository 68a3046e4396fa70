/*
 * Records a meeting draft as a series of sealed audio segments plus pause intervals, keeping a
 * manifest on disk through MeetingDraftStore. start must run first: until it does, draft is null
 * and every other operation returns null or reports an error. seal, beginPause, endPause and
 * finish read their base draft through base, which prefers the on-disk manifest. They apply each
 * change to a copy, publish it to draft and ActiveDraft, and then save it, so memory and
 * process-wide state move forward even when the save fails.
 */
package com.echo.contact.service

import com.echo.contact.audio.EncodedAudio
import com.echo.contact.audio.SegmentAudioEncoder
import com.echo.contact.audio.SegmentFormat
import kotlin.math.max

/**
 * 一个会话 = 一个 [MeetingDraft]。编排「取草稿 / 封段入帐（文件 + 清单）/ 暂停 / 结束」。
 *
 * 封段、暂停、结束都以磁盘上的清单为基（读不到退内存），改完同步刷新进程级 [ActiveDraft] 并持久化。
 *
 * @param store 草稿仓库
 * @param encoder 现场 PCM → 段文件字节
 * @param sampleRate PCM 采样率，用于段时长
 * @param channelCount PCM 声道数
 * @param clock 当前时刻（ms epoch）；测试可注入以验证时间戳
 */
class MeetingRecordSession(
    private val store: MeetingDraftStore,
    private val encoder: SegmentAudioEncoder,
    private val sampleRate: Int = 16_000,
    private val channelCount: Int = 1,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    /** 本会话当前草稿（未启动为 null）。@Volatile：多线程触达，读方需最新值。 */
    @Volatile
    var draft: MeetingDraft? = null
        private set

    /** 未收尾的暂停起点（录音秒）；无暂停中为 null。@Volatile：同上，跨线程可见。 */
    @Volatile
    private var pauseFrom: Double? = null

    /** 本会话的客户端（还没启动会话时为 null）。 */
    val clientId: String? get() = draft?.clientId

    /** 暂停中为 true。 */
    val paused: Boolean get() = pauseFrom != null

    /**
     * 开始（或续上残留的）本会话的草稿。[startedAt] 可注入以验证时间戳；默认取当前时刻。
     * 进程级 [ActiveDraft] 在此刷新。
     */
    fun start(clientId: String, startedAt: String = MeetingDraftStore.isoOf(clock())): SessionStart {
        // A Recovered load passes its note on to the caller, and an Ok load gives an empty note.
        val (d, note) =
            when (val r = store.loadOrCreate(clientId, startedAt)) {
                is DraftLoad.Ok -> r.draft to ""
                is DraftLoad.Recovered -> r.draft to r.note
            }
        draft = d
        // The loaded or created draft is saved right away, before any segment is sealed.
        store.save(d)
        ActiveDraft.set(d)
        return SessionStart(d, note)
    }

    /**
     * 封一段 PCM（[pcm] = 累计收满的 PCM16）：编码→写段文件→清单入帐→持久化。
     * 段写出失败时返回封段前的草稿，这一段真丢了。
     */
    fun seal(pcm: ByteArray): SegmentSeal {
        // base is null only before start has run; in that case nothing is encoded and the segment
        // has nowhere to go.
        val d =
            base()
                ?: return SegmentSeal(null, error = "本地清单丢了，这一段没地方存（真的可能丢音频）")

        val encoded = encoder.encode(pcm)
        // The new sequence number is one past the larger of the highest manifest seq and
        // acknowledgedSegments. For example, highest 3 and acknowledged 5 give 6, so a number at
        // or below either is never reused.
        val seq = (d.segments.maxOfOrNull { it.seq } ?: 0)
            .coerceAtLeast(d.acknowledgedSegments) + 1
        val now = clock()
        val endOffset = offsetSeconds(d.startedAt, now)
        // The segment is taken to end now, so it starts at now's offset minus its length, clamped
        // at zero: an end of 10.0 s with 2.0 s of PCM gives 8.0, and an end of 1.0 gives 0.0.
        val startOffset = max(0.0, endOffset - secondsOf(pcm))
        val filename = MeetingDraftStore.segmentName(seq, encoded.format)
        try {
            val file = store.segmentFile(d.clientId, seq, encoded.format)
            // A failure in mkdirs or writeBytes lands in the catch below.
            file.parentFile?.mkdirs()
            file.writeBytes(encoded.bytes)
            val seg =
                DraftSegment(
                    seq = seq,
                    file = filename,
                    startedAt = MeetingDraftStore.isoOf(now),
                    offsetSeconds = startOffset, // 段起点相对会议开始
                    durationSeconds = secondsOf(pcm),
                    format = encoded.format,
                )
            // The duration only grows: it becomes this segment's end if that is later than the
            // recorded duration.
            val updated = d.copy(
                durationSeconds = max(d.durationSeconds, startOffset + secondsOf(pcm)),
                segments = d.segments + seg,
            )
            draft = updated
            ActiveDraft.set(updated)
            val saved = store.save(updated)
            val note = formatNoteOf(seq, encoded, updated)
            // A failed manifest save still returns the updated draft, because the file is written
            // and memory already counts it; only the error text reports the mismatch.
            if (!saved) {
                return SegmentSeal(updated, seq, encoded.format, note, "第 $seq 段存下来了，但清单没写进去（重启后可能对不上账）")
            }
            return SegmentSeal(updated, seq, encoded.format, note)
        } catch (e: Exception) {
            // This returns the draft read before this seal, with an empty note.
            return SegmentSeal(d, seq, encoded.format, "", "有一段缓存不下来，可能真的丢了：${e.message}")
        }
    }

    /**
     * 写清单用的基：优先磁盘上的清单（并同步到内存）；磁盘读不到退内存。未启动为 null。
     */
    private fun base(): MeetingDraft? {
        val mem = draft ?: return null
        val onDisk = store.load(mem.clientId)
        if (onDisk != null) {
            // The disk copy replaces the in-memory draft, so later edits build on what was
            // persisted.
            draft = onDisk
        }
        return onDisk ?: mem
    }

    /** 开始暂停，返回暂停起点（录音秒）：已暂停则返已有起点；未启动返 null。 */
    fun beginPause(): Double? {
        val d = base() ?: return null
        // A repeated call keeps the first start point rather than moving it.
        pauseFrom?.let { return it }
        val at = offsetSeconds(d.startedAt, clock())
        pauseFrom = at
        return at
    }

    /** 结束暂停：把这段暂停记进清单并持久化；没在暂停或未启动返 null。 */
    fun endPause(): DraftPause? {
        val from = pauseFrom ?: return null
        val d = base() ?: return null
        // This is cleared only once a base draft exists, so an open pause survives a null base.
        pauseFrom = null
        // The max keeps the pause from ending before it starts.
        val to = max(from, offsetSeconds(d.startedAt, clock()))
        val pause = DraftPause(from, to)
        val updated = d.copy(pauses = d.pauses + pause)
        draft = updated
        ActiveDraft.set(updated)
        store.save(updated)
        return pause
    }

    /** 结束本会话：补开着的暂停，盖结束时刻，持久化（段文件留盘）。 */
    fun finish(): MeetingDraft? {
        val d = base() ?: return null
        // ended is read once and used for both endedAt and the duration, so the two agree.
        val ended = clock()
        endPause()
        // This re-reads the draft to pick up any pause that endPause just saved, falling back to
        // d.
        val cur = base() ?: d
        val done = cur.copy(
            endedAt = MeetingDraftStore.isoOf(ended),
            durationSeconds = max(cur.durationSeconds, offsetSeconds(cur.startedAt, ended)),
        )
        draft = done
        ActiveDraft.set(done)
        store.save(done)
        return done
    }

    // 录音秒：[nowMs] 距会议开始 [startedAt] 多少秒，不为负；开始时刻读不出按 0。
    private fun offsetSeconds(startedAt: String, nowMs: Long): Double {
        val start = MeetingDraftStore.epochOf(startedAt) ?: return 0.0
        return max(0.0, (nowMs - start) / 1000.0)
    }

    // 段时长：按 PCM16 的字节/秒算。
    private fun secondsOf(pcm: ByteArray): Double {
        // PCM16 takes two bytes per sample per channel: 16000 Hz mono is 32000 bytes per second,
        // so 64000 bytes are 2.0 s.
        val bytesPerSecond = sampleRate * channelCount * 2
        // A non-positive rate or channel count yields 0.0 instead of dividing by zero.
        if (bytesPerSecond <= 0) return 0.0
        return pcm.size.toDouble() / bytesPerSecond
    }

    private fun formatNoteOf(seq: Int, enc: EncodedAudio, d: MeetingDraft): String {
        val note = enc.note.ifBlank { "FLAC 编码器不可用" }
        // This count includes the segment just added.
        val wavCount = d.segments.count { it.format == SegmentFormat.WAV }
        return segmentFormatNote(seq, enc.format, note, wavCount)
    }
}
