/*
 * A foreground service records 16 kHz mono PCM from the phone microphone, cuts it into
 * fixed-length segments, and saves each full segment into a local meeting draft through a single
 * consumer coroutine that encodes, saves and may then start an upload round. Commands arrive as
 * intents handled in onStartCommand. The reader coroutine, the seal worker and the stop path share
 * session, captureTail and the bounded sealQueue. Stopping must run in order: cancel the reader,
 * drain the queue with a sentinel, seal the partial tail, then run a time-limited final sync
 * before leaving the foreground. The companion holds process-wide UI state flows, the
 * automatic-sync backoff, a single-flight sync gate, and helpers that size and purge stored audio.
 */
package com.echo.contact.service

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import com.echo.contact.MainActivity
import com.echo.contact.R
import com.echo.contact.audio.FlacSegmentEncoder
import com.echo.contact.audio.InputDevices
import com.echo.contact.data.PairStore
import java.io.File
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * App 自己的会议录音（手机麦克风）前台服务。
 *
 * 每段封完写进本地 draft；有网时按段补传，没配对/没网就留在手机里等同步。
 */
class MeetingMicService : Service() {

    /**
     * SupervisorJob keeps a failing child, such as one sync round, from cancelling its siblings
     * like the seal worker. IO suits the blocking mic reads and file writes. Everything launched
     * here ends when onDestroy cancels the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** 同步用的前台通知（懒建：只要不真的补传就用不到）。 */
    internal val syncForeground: SyncForeground by lazy {
        // Passes lambdas rather than values, so every call sees the current micForeground flag and
        // a freshly built notification.
        SyncForeground(
            SyncForegroundAndroid(this, scope, { micForeground }, { buildNotification() }, NOTIF_ID)
        )
    }

    /**
     * 有界「写盘流水线」：录音主循环只把满段的 pcm 塞进来，单独一个消费协程串行编码落盘。
     * 容量 2，满了 `send` 挂起（背压），不丢段。带 ack 的 [SealJob] 是排空哨兵。
     */
    private val sealQueue = Channel<SealJob>(2)

    /** 串行编码消费者。 */
    private var sealWorker: Job? = null
    /** 读麦协程。 */
    internal var job: Job? = null
    /**
     * Kept as a field so onDestroy can release the recorder even if runLoop's finally block has
     * not run.
     */
    private var record: AudioRecord? = null
    /** 当前这场录音的会话。 */
    @Volatile internal var session: MeetingRecordSession? = null
    @Volatile private var wavSegments = 0
    /** 读麦循环当前正在攒的段缓冲，结束时交给 [stopEverything]。 */
    @Volatile internal var captureTail: PcmBuffer? = null

    /** 录音麦克风前台是否在持有。 */
    @Volatile internal var micForeground = false

    /** 结束已在进行的标志：stopEverything 只跑一次。 */
    @Volatile private var stopping = false

    /** 上一次结束的原因。 */
    @Volatile private var lastStopReason: String = ""

    /** 本地会议库。 */
    internal val draftStore: MeetingDraftStore by lazy {
        MeetingDraftStore(File(filesDir, OFFLINE_DIR))
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        liveService = this
        // One consumer per service instance handles jobs strictly one at a time in send order. It
        // ends only when the scope is cancelled.
        sealWorker = scope.launch {
            for (job in sealQueue) {
                // 排空哨兵：前面的段都已处理完，直接回应。
                if (job.ack != null) {
                    // Because the channel is FIFO and this is its only consumer, reaching the
                    // sentinel proves that every job sent before it has finished. Completing ack
                    // releases awaitSealQueueIdle.
                    job.ack.complete(Unit)
                    continue
                }
                try {
                    // The job carries the session captured when it was sent, so a segment is
                    // sealed into the draft it was recorded for.
                    val sealed = job.session?.seal(job.pcm)
                    if (sealed != null) publishSeal(sealed)
                    // 段落盘了 → 看能不能顺手下传。
                    triggerOpportunisticUpload()
                } catch (e: Throwable) {
                    Log.e(TAG, "封段失败（编码/落盘）：${e.message}")
                }
            }
        }
    }

    /**
     * Every known action returns START_STICKY. A null or unknown action, including the null intent
     * Android sends when restarting a sticky service, stops the service with START_NOT_STICKY.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_PAUSE -> {
                // Pause only marks the session and the shared state. The reader keeps reading and
                // passes !paused to capture.feed, so audio during the pause is not added to the
                // segment.
                session?.beginPause()
                _state.value = _state.value.copy(paused = true); notifyState()
                return START_STICKY
            }
            ACTION_START -> {
                startRecording()
                return START_STICKY
            }
            ACTION_RESUME -> {
                session?.endPause()
                _state.value = _state.value.copy(paused = false); notifyState()
                // Resuming also starts an incremental upload round so the pause can reach the
                // server without waiting for the next segment.
                reportPausesSoon()
                return START_STICKY
            }
            ACTION_STOP -> {
                stopEverything("用户结束了手机录音")
                return START_STICKY
            }
            ACTION_SYNC -> {
                // An intent with EXTRA_AUTO_SYNC counts as automatic. The round runs inside the
                // sync foreground (onStartCommandWork), which stops the service when no recording
                // is running.
                scope.launch { onStartCommandWork(intent) }
                return START_STICKY
            }
        }
        stopSelf()
        return START_NOT_STICKY
    }

    // ---- 录音 生命周期（前台服务里） -------------------------------------------

    private fun startRecording() {
        // A non-null job means the mic is already being read, so a second start is ignored instead
        // of opening a second AudioRecord.
        if (job != null) return // 已经在录，别重开第二路麦克风
        // The flag is cleared here so that a recording started after an earlier stop can be
        // stopped again.
        stopping = false

        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // Started through startForegroundService, so it still enters the foreground (as data
            // sync, which needs no mic) before it stops.
            startForegroundCompat(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            failAndStop("没有麦克风权限：先在 App 里给它"); return
        }

        // Runs before the new session starts, so the list of drafts still marked as recording
        // holds only drafts left from earlier runs.
        val interruptedNote = closeInterruptedDrafts()
        val now = System.currentTimeMillis()
        val s = MeetingRecordSession(
            draftStore,
            FlacSegmentEncoder(SAMPLE_RATE, CHANNELS),
            SAMPLE_RATE, CHANNELS,
        )
        // The same now value feeds the draft's ISO start time and the elapsed clock in runLoop, so
        // the two agree.
        val started = s.start(MeetingDraftStore.newClientId(), MeetingDraftStore.isoOf(now))
        session = s

        val segSeconds = segmentSeconds(this)
        captureTail = null
        wavSegments = 0
        // Enters the foreground before the loop is launched, as required after
        // startForegroundService, and sets micForeground.
        startForegroundCompat()

        // Blank notices are dropped before joining with " · ". For example, with no interrupted
        // drafts only the session note and the status line appear.
        val notices = listOf(interruptedNote, started.note).filter { it.isNotBlank() }
        val draft = started.draft
        _state.value = MicState(
            active = true,
            syncPhase = OfflinePhase.RECORDING_LOCAL,
            syncNote = (notices + offlineStatusLine(
                OfflineSyncState(
                    OfflinePhase.RECORDING_LOCAL,
                    draft.clientId,
                    draft.pendingSegments,
                    draft.confirmedSegments,
                    draft.segments.size,
                )
            )).filter { it.isNotBlank() }.joinToString(" · "),
            startedAt = draft.startedAt,
            segmentSeconds = segSeconds,
        )
        notifyState()
        // runLoop receives the same start time and segment length that were just published in the
        // state.
        job = scope.launch { runLoop(now, segSeconds) }
    }

    /** 把上次被打断（仍标着在录）的 draft 收口，返回给用户看的说明。 */
    private fun closeInterruptedDrafts(): String {
        val notes = ArrayList<String>()
        // If listing fails, the code treats it as no unfinished drafts, and recording still
        // starts.
        val unfinished = runCatching { draftStore.list().filter { it.recording } }.getOrDefault(emptyList())
        for (d in unfinished) {
            if (d.segments.isEmpty()) {
                // A draft with no segments gets endedAt equal to startedAt, so it is closed with
                // zero length.
                draftStore.save(d.copy(endedAt = d.startedAt, endedAtInferred = true))
                notes.add("上一条录音在第一段攒满之前就中断了：没有留下可上传的音频（不足一段的缓冲没来得及封存）")
                continue
            }
            val last = d.segments.maxByOrNull { it.seq } ?: continue
            // 结束时间按最后一段的开始时间 + 时长推
            val endIso = MeetingDraftStore.isoOf(
                (MeetingDraftStore.epochOf(last.startedAt) ?: System.currentTimeMillis()) +
                    (last.durationSeconds * 1000).toLong()
            )
            draftStore.save(d.copy(endedAt = endIso, endedAtInferred = true))
            notes.add(
                "上一条录音（${d.segments.size} 段）是被打断的：结束时间按最后一段推的（不是当时按的结束），" +
                    "剩下的段会继续传；**最后不足一段的缓冲没来得及封存**（进程被杀时补不了尾），那一小段可能丢了"
            )
        }
        return notes.joinToString(" · ")
    }

    private suspend fun runLoop(startedAtMs: Long, segSeconds: Int) {
        // getMinBufferSize returns a negative error code when the format is unsupported, which the
        // next check turns into a failure.
        val minBuf = AudioRecord.getMinBufferSize(
            SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
        )
        if (minBuf <= 0) { failAndStop("这台设备给不出可用的录音缓冲"); return }

        // The buffer is twice the minimum to give slack between reads.
        val ar = try {
            @Suppress("MissingPermission") // 上头已核 RECORD_AUDIO
            AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                minBuf * 2,
            )
        } catch (e: Exception) { failAndStop("打不开麦克风：${e.message}"); return }
        // The constructor can return an uninitialized recorder instead of throwing, for example
        // when another app holds the mic. The recorder is released before failing.
        if (ar.state != AudioRecord.STATE_INITIALIZED) {
            runCatching { ar.release() }; failAndStop("麦克风初始化失败：可能被别的应用占着"); return
        }
        // 有偏好的输入设备就用它（见 InputDevices）。
        runCatching { InputDevices.preferredInput(this)?.let { ar.setPreferredDevice(it) } }
        record = ar

        // 1600 samples at 16000 Hz means each read covers 100 ms.
        val chunk = ShortArray(FRAME_SAMPLES)
        // For example, 30 s × 16000 = 480000 samples per segment, held in one PcmBuffer.
        val samplesPerSegment = segSeconds * SAMPLE_RATE
        val buffer = PcmBuffer(samplesPerSegment)
        // The buffer is published so stopEverything can seal the partial segment after this
        // coroutine is cancelled.
        captureTail = buffer
        val capture = MicCaptureLoop(samplesPerSegment)
        val elapsed = MeetingElapsed { System.currentTimeMillis() }
        elapsed.start(startedAtMs)
        try {
            ar.startRecording()
            notifyState()

            // The loop ends when stopEverything cancels the job. Cancellation is seen between
            // reads and at delay or send.
            while (coroutineContext.isActive) {
                val n = ar.read(chunk, 0, chunk.size)
                // A read that returns nothing still advances elapsed and progress, so the UI keeps
                // counting. The 20 ms delay avoids a busy spin.
                if (n <= 0) {
                    _state.value = _state.value.copy(
                        elapsedSeconds = elapsed.tick(),
                        segmentElapsedSeconds = progressOf(buffer, SAMPLE_RATE),
                    )
                    delay(20); continue
                }
                // Pause is read from the shared state on every chunk, so it takes effect within
                // one 100 ms read.
                val paused = _state.value.paused
                // 满段 → 只取 pcm 投进封段队列，编码在消费协程里做，不拖住采集。
                if (capture.feed(buffer, chunk, n, !paused).sealed) {
                    val pcm = toPcmBytes(buffer)
                    sealQueue.send(SealJob(session, pcm))
                    buffer.clear()
                }
                val cur = _state.value
                _state.value = cur.copy(
                    level = if (paused) cur.level else rms(chunk, n), // 暂停时保留最后一个电平
                    elapsedSeconds = elapsed.tick(),
                    segmentElapsedSeconds = progressOf(buffer, SAMPLE_RATE),
                )
            }
        } catch (e: CancellationException) {
            throw e // a stop, not a capture failure
        } catch (e: Exception) {
            // Errors are stored in the state for the UI. The finally block below still releases
            // the mic.
            _state.value = _state.value.copy(error = "采集出错：${e.message}")
        } finally {
            // Runs on every exit, including cancellation. stopEverything's cancelAndJoin waits for
            // this, so the mic is free before the tail is sealed.
            runCatching { ar.stop() }; runCatching { ar.release() }; record = null
        }
    }

    /** 封段结果写回状态：段计数、待传/已确认数、错误与格式提示。 */
    internal fun publishSeal(seal: SegmentSeal, isTail: Boolean = false) {
        // Called by the seal worker for full segments and by stopEverything with isTail = true for
        // the final partial one.
        val prev = _state.value
        // 正常循环里的段时长不对劲就打日志（尾段本来就短，不查）。
        if (!isTail && seal.error.isBlank()) {
            val segment = seal.draft?.segments?.firstOrNull { it.seq == seal.seq }
            if (segment != null) {
                val problem = segmentLengthProblem(seal.seq, segment.durationSeconds, prev.segmentSeconds)
                if (problem.isNotBlank()) Log.e(TAG, problem)
            }
        }
        val draft = seal.draft
        _state.value = prev.copy(
            sent = Math.max(prev.sent, draft?.confirmedSegments ?: 0),
            error = seal.error.ifBlank { prev.error },
            syncPhase = OfflinePhase.RECORDING_LOCAL,
            syncNote = if (prev.syncNote.isBlank()) {
                offlineStatusLine(
                    OfflineSyncState(
                        phase = OfflinePhase.RECORDING_LOCAL,
                        pendingSegments = draft?.pendingSegments ?: 0,
                        confirmedSegments = draft?.confirmedSegments ?: 0,
                        totalSegments = draft?.segments?.size ?: 0,
                    )
                )
            } else {
                prev.syncNote
            },
            syncPending = draft?.pendingSegments ?: prev.syncPending,
            syncConfirmed = draft?.confirmedSegments ?: prev.syncConfirmed,
            formatNote = seal.note.ifBlank { prev.formatNote },
        )
        if (seal.error.isNotBlank()) Log.e(TAG, "会议段封存失败：${seal.error}")
        if (seal.note.isNotBlank()) Log.w(TAG, "会议段格式：${seal.note}")
        notifyState()
    }

    /** 段落盘后，若到了该重试的时候就顺手起一轮增量补传。 */
    private fun triggerOpportunisticUpload() {
        // Starts a round only when no round holds the gate and the backoff schedule says a retry
        // is due now.
        if (syncGate.running) return // 已有一轮在跑
        if (!offlineSyncDue(reachableNow = true)) return
        scope.launch {
            runOfflineSync(this@MeetingMicService, draftStore, false, scope = SyncScope.INCREMENTAL)
        }
    }

    /** 暂停→恢复时起一轮增量补传（只在没有同步在跑时）。 */
    private fun reportPausesSoon() {
        // Unlike triggerOpportunisticUpload, this ignores the backoff schedule and checks only the
        // gate.
        if (syncGate.running) return
        scope.launch {
            runOfflineSync(this@MeetingMicService, draftStore, false, scope = SyncScope.INCREMENTAL)
        }
    }

    /** 结束录音：停读麦、排空封段队列、封尾段，然后收尾。只跑一次。 */
    private fun stopEverything(reason: String) {
        // stopping makes repeated stop requests no-ops until startRecording clears it.
        if (stopping) return
        stopping = true
        lastStopReason = reason
        // job is cleared at once so startRecording and the ACTION_SYNC completion see no
        // recording. Session and tail buffer are captured before the coroutine runs.
        val recording = job; job = null
        val sessionAtStop = session
        val tailBuffer = captureTail
        // Waiting for the reader to finish guarantees no more sends; the tail is sealed, the
        // session finished, and the final upload round is limited to FINALIZE_WAIT_MS (10 s).
        scope.launch { stopEverythingWork(recording, sessionAtStop, tailBuffer) }
    }

    /** 等封段队列排空（最多 [SEAL_DRAIN_TIMEOUT_MS]）：送一个哨兵，FIFO 保证它前面的段都已处理。 */
    internal suspend fun awaitSealQueueIdle() {
        val done = CompletableDeferred<Unit>()
        // The timeout covers both a send blocked by a full queue and the wait for ack. The result
        // is true only if the sentinel was reached within 60 s. On timeout a warning is logged and
        // the tail is sealed anyway.
        if (withTimeoutOrNull(SEAL_DRAIN_TIMEOUT_MS) { sealQueue.send(SealJob(null, ByteArray(0), done)); done.await(); true } != true)
            Log.w(TAG, "封段队列排空超时（60000ms）：尾段照常封")
    }

    /** 起不来就不要假录音：报错 + 自停。 */
    private fun failAndStop(msg: String) {
        // Replaces the whole state with a fresh MicState that carries only the error.
        _state.value = MicState(active = false, error = msg)
        notifyState()
        syncForeground.releaseAll()
        stopForegroundCompat()
        stopSelf()
    }

    /**
     * Releases the recorder in case the loop did not, and clears liveService only if it still
     * points to this instance. Cancelling the scope ends the reader, the seal worker and any sync
     * round.
     */
    override fun onDestroy() {
        runCatching { record?.release() }
        record = null
        if (liveService === this) liveService = null
        syncGate.leave()
        syncForeground.releaseAll()
        micForeground = false
        scope.cancel()
        super.onDestroy()
    }

    // ---- 通知 --------------------------------------------------------------------

    private fun startForegroundCompat(type: Int = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE) {
        // The channel is created on every start. Creating a channel with an existing id is allowed
        // on Android.
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "会议录音（手机麦克风）", NotificationManager.IMPORTANCE_LOW),
        )
        val n = buildNotification()
        // From Q on, the foreground-service type (the microphone unless given) is passed through
        // the overload that takes a type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIF_ID, n, type)
        } else {
            startForeground(NOTIF_ID, n)
        }
        // The sync foreground reads this flag through its lambda.
        micForeground = true
    }

    internal fun stopForegroundCompat() {
        stopForeground(STOP_FOREGROUND_REMOVE)
        micForeground = false
    }

    internal fun notifyState() {
        // Posting with NOTIF_ID replaces the foreground notification's content in place. Errors
        // are swallowed.
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        runCatching { nm.notify(NOTIF_ID, buildNotification()) }
    }

    /**
     * The companion reaches the private notifyState through liveService with this function.
     */
    internal fun notifyStatePublic() {
        notifyState()
    }

    /** 补传进度画到同步通知上。 */
    internal fun onSyncProgress(p: SyncProgress) {
        runCatching { syncForeground.progress(p) }
    }

    internal fun buildNotification(): Notification {
        val intent = Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Request codes 0, 1 and 2 keep the open, stop and sync PendingIntents separate.
        // FLAG_UPDATE_CURRENT refreshes their extras.
        val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        val open = PendingIntent.getActivity(this, 0, intent, flags)
        val stop = PendingIntent.getService(
            this, 1, Intent(this, MeetingMicService::class.java).setAction(ACTION_STOP), flags,
        )
        val sync = PendingIntent.getService(
            this, 2, Intent(this, MeetingMicService::class.java).setAction(ACTION_SYNC), flags,
        )
        val b = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("ECHO 会议录音")
            .setContentText(notificationText(_state.value))
            .setOngoing(true)
            .setContentIntent(open)
        // The sync button appears only while at least one segment waits for upload.
        if (_state.value.syncPending > 0) {
            b.addAction(0, "现在同步", sync)
        }
        return b.addAction(0, "结束", stop).build()
    }

    /** 一轮同步结束后按当前状态归纳结局。 */
    internal fun syncEndOf(outcome: RetryOutcome, quietFailure: Boolean = false): SyncEnd {
        // A busy gate means nothing ran. Otherwise the result depends on the phase left by the
        // round. DONE reports at least one draft. IDLE with nothing pending means nothing to do.
        // Any other case is a failure, reported quietly for automatic runs.
        if (outcome == RetryOutcome.SkippedBusy) return SyncEnd.Nothing("上一次同步还在跑，这一次没跑")
        val st = _state.value
        return when (st.syncPhase) {
            OfflinePhase.DONE -> SyncEnd.Done(st.syncConfirmed, st.syncDrafts.coerceAtLeast(1), OfflineMeetingSync.state.value.stopped)
            OfflinePhase.IDLE -> if (st.syncPending == 0) SyncEnd.Nothing("现在没有要传的录音")
                else if (quietFailure) SyncEnd.Quiet(st.syncNote.ifBlank { "自动补传没成（原因见会议页）" })
                else SyncEnd.Failed(st.syncNote.ifBlank { "补传没成（这次没拿到原因）" })
            else -> if (quietFailure) SyncEnd.Quiet(st.syncNote.ifBlank { "自动补传没成（原因见会议页）" })
                else SyncEnd.Failed(st.syncNote.ifBlank { "补传没成（这次没拿到原因）" })
        }
    }

    /** 封段队列的工单；带 [ack] 的是排空哨兵。 */
    private data class SealJob(
        val session: MeetingRecordSession?,
        val pcm: ByteArray,
        val ack: CompletableDeferred<Unit>? = null,
    )

    companion object {
        private const val TAG = "MeetingMic"

        const val ACTION_START = "com.echo.contact.MEETING_MIC_START"
        const val ACTION_PAUSE = "com.echo.contact.MEETING_MIC_PAUSE"
        const val ACTION_RESUME = "com.echo.contact.MEETING_MIC_RESUME"
        const val ACTION_STOP = "com.echo.contact.MEETING_MIC_STOP"
        const val ACTION_SYNC = "com.echo.contact.MEETING_MIC_SYNC"
        const val EXTRA_AUTO_SYNC = "com.echo.contact.EXTRA_AUTO_SYNC"

        private const val CHANNEL_ID = "echo_meeting_mic"
        const val NOTIF_ID = 4211
        const val SAMPLE_RATE = 16000
        const val CHANNELS = 1
        const val OFFLINE_DIR = "offline-meetings"
        const val FINALIZE_WAIT_MS: Long = 10_000L
        /**
         * 1600 samples / 16000 Hz = 100 ms per read.
         */
        private const val FRAME_SAMPLES = 1600 // 100 ms
        /** 等会议结束时的下一次补传间隔。 */
        private const val MEETING_END_POLL_MS: Long = 60_000L
        /** 排空封段队列的上限。 */
        private const val SEAL_DRAIN_TIMEOUT_MS: Long = 60_000L

        /**
         * Set in onCreate so companion functions can update the running instance's notification.
         */
        @Volatile private var liveService: MeetingMicService? = null

        // 自动补传的退避状态
        @Volatile private var syncAttempts = 0
        /**
         * 0 means no retry time is scheduled. offlineSyncDue passes it on as null.
         */
        @Volatile private var syncNextAtMs = 0L
        @Volatile private var syncWasUnreachable = false

        private val _pendingSummary = MutableStateFlow(PendingSyncSummary())
        val pendingSummary: StateFlow<PendingSyncSummary> = _pendingSummary.asStateFlow()

        private val _localDrafts = MutableStateFlow<List<LocalDraftRef>?>(null)
        internal val localDrafts: StateFlow<List<LocalDraftRef>?> = _localDrafts.asStateFlow()

        /** 同步单飞闸：同一时刻只跑一轮补传。 */
        internal val syncGate = RetryGuard()

        /**
         * One process-wide state that the service writes and the UI observes. It outlives each
         * service instance.
         */
        internal val _state = MutableStateFlow(MicState())
        val state: StateFlow<MicState> = _state.asStateFlow()

        private fun segmentSeconds(context: Context): Int = AppPrefs.segmentSeconds(context)

        /**
         * start uses startForegroundService because the service will hold the mic. Stop and pause
         * use startService on an already running service.
         */
        fun start(context: Context) {
            val i = Intent(context, MeetingMicService::class.java).setAction(ACTION_START)
            context.startForegroundService(i)
        }

        fun stop(context: Context) {
            context.startService(Intent(context, MeetingMicService::class.java).setAction(ACTION_STOP))
        }

        private fun startForegroundServiceCompat(context: Context, intent: Intent) {
            context.startForegroundService(intent)
        }

        /** 待上传段的音频总字节数（读不到的文件按 0 算）。 */
        internal fun pendingBytesOf(store: MeetingDraftStore, drafts: List<MeetingDraft>): Long {
            var total = 0L
            for (d in drafts) {
                for (seg in segmentsToUploadOf(d)) {
                    total += runCatching { store.audioFileOf(d.clientId, seg).length() }.getOrDefault(0L)
                }
            }
            return total
        }

        fun setPaused(context: Context, paused: Boolean) {
            val action = if (paused) ACTION_PAUSE else ACTION_RESUME
            context.startService(Intent(context, MeetingMicService::class.java).setAction(action))
        }

        /**
         * Shows a pending-count note right away, for example "2 meetings (5 segments)". The
         * service starts only if shouldEnterSyncForeground allows it, and a rejected start is
         * swallowed.
         */
        fun syncNow(context: Context) {
            val app = context.applicationContext
            val store = MeetingDraftStore(File(app.filesDir, OFFLINE_DIR))
            val waits = store.pending()
            val note = if (waits.isEmpty()) {
                "现在没有要传的录音"
            } else {
                "正在同步 ${waits.size} 场录音（${waits.sumOf { it.pendingSegments }} 段）…"
            }
            _state.value = _state.value.copy(syncNote = note)
            if (!shouldEnterSyncForeground(waits.size)) return
            runCatching {
                startForegroundServiceCompat(app, Intent(app, MeetingMicService::class.java).setAction(ACTION_SYNC))
            }
        }

        fun refreshPendingSummary(context: Context): PendingSyncSummary {
            val app = context.applicationContext
            // A failed list is read as empty. A failed summary becomes an empty
            // PendingSyncSummary.
            val all = runCatching { storeOf(app).list() }.getOrDefault(emptyList())
            val summary = runCatching { pendingSummaryOf(all) }.getOrDefault(PendingSyncSummary())
            _pendingSummary.value = summary
            publishLocalDrafts(all)
            return summary
        }

        private fun publishLocalDrafts(drafts: List<MeetingDraft>) {
            _localDrafts.value = drafts.map { LocalDraftRef(it.clientId, it.serverMeetingId) }
        }

        /**
         * Resets the backoff from backoffOnAppOpen before refreshing, so a sync due now can run in
         * tickFromForeground. A null nextAtMs becomes 0, meaning not scheduled.
         */
        fun onAppOpened(context: Context) {
            val app = context.applicationContext
            val reset = backoffOnAppOpen()
            syncAttempts = reset.attempts
            syncNextAtMs = reset.nextAtMs ?: 0L
            syncWasUnreachable = reset.wasUnreachable
            refreshPendingSummary(app)
            tickFromForeground(app)
        }

        fun tickFromForeground(context: Context) {
            val app = context.applicationContext
            val store = MeetingDraftStore(File(app.filesDir, OFFLINE_DIR))
            val waits = store.pending()
            _pendingSummary.value = pendingSummaryOf(waits)
            runCatching { publishLocalDrafts(store.list()) }
            // With nothing pending, a stale waiting, unreachable or done phase goes back to
            // RECORDING_LOCAL while recording, or IDLE otherwise, and the note is cleared.
            if (waits.isEmpty()) {
                val phase = _state.value.syncPhase
                if (phase == OfflinePhase.WAITING_UPLOAD || phase == OfflinePhase.UNREACHABLE || phase == OfflinePhase.DONE) {
                    _state.value = _state.value.copy(
                        syncPhase = if (_state.value.active) OfflinePhase.RECORDING_LOCAL else OfflinePhase.IDLE,
                        syncNote = "",
                    )
                    notifyIfRunning()
                }
                return
            }
            // A busy gate or a backoff time not yet reached means this tick starts nothing.
            if (syncGate.running) return
            if (!offlineSyncDue(reachableNow = true)) return
            runCatching {
                val intent = Intent(app, MeetingMicService::class.java).setAction(ACTION_SYNC)
                    .putExtra(EXTRA_AUTO_SYNC, true)
                // The system can refuse a foreground-service start, for example from the
                // background. The refusal is turned into a note instead of a crash.
                startForegroundServiceCompat(app, intent)
            }.exceptionOrNull()?.let { e ->
                Log.w(TAG, "起补传前台服务被系统拒绝：${e.javaClass.simpleName} ${e.message}")
                _state.value = _state.value.copy(
                    syncNote = "系统不允许现在开始上传（后台/锁屏限制）：解锁后会接着传",
                )
                notifyIfRunning()
            }
        }

        internal fun notifyIfRunning() {
            runCatching { liveService?.notifyStatePublic() }
        }

        internal fun publishSyncProgress(p: SyncProgress) {
            runCatching { liveService?.onSyncProgress(p) }
        }

        /**
         * Always used here with reachableNow = true, so the wait set by an earlier unreachable
         * round is judged by shouldRetryNow.
         */
        private fun offlineSyncDue(nowMs: Long = System.currentTimeMillis(), reachableNow: Boolean = false): Boolean =
            shouldRetryNow(
                nowMs,
                syncAttempts,
                if (syncNextAtMs <= 0L) null else syncNextAtMs,
                syncWasUnreachable,
                reachableNow,
            )

        /** 按一轮补传的结局更新退避状态。 */
        internal fun syncAfterRound(phase: OfflinePhase) {
            when (phase) {
                OfflinePhase.UNREACHABLE -> {
                    // Each unreachable round raises attempts and schedules the next try
                    // BackoffPolicy.delayMs(attempts) from now. For example, the third straight
                    // failure uses delayMs(3).
                    syncAttempts = syncAttempts + 1
                    syncNextAtMs = System.currentTimeMillis() + BackoffPolicy.delayMs(syncAttempts)
                    syncWasUnreachable = true
                }
                OfflinePhase.WAITING_MEETING_END -> {
                    // While waiting for a meeting to end, there is no backoff growth. The next
                    // poll is fixed at 60 s.
                    syncAttempts = 0
                    syncNextAtMs = System.currentTimeMillis() + MEETING_END_POLL_MS
                    syncWasUnreachable = false
                }
                else -> {
                    // Any other result clears the schedule, so the next trigger may run at once.
                    syncAttempts = 0
                    syncNextAtMs = 0L
                    syncWasUnreachable = false
                }
            }
        }

        internal suspend fun runOfflineSync(
            app: Context,
            store: MeetingDraftStore = MeetingDraftStore(File(app.filesDir, OFFLINE_DIR)),
            manual: Boolean = false,
            onlyClientId: String? = null,
            scope: SyncScope = SyncScope.FINALIZE,
            waitForGateMs: Long = 0L,
        ): RetryOutcome {
            val baseUrl = PairStore.baseUrl(app)
            // Without pairing or a base URL, the function only sets a note and returns Ran. It
            // takes no gate and leaves the backoff unchanged.
            if (!PairStore.isPaired(app) || baseUrl.isNullOrBlank()) {
                _state.value = _state.value.copy(
                    syncPhase = OfflinePhase.WAITING_UPLOAD,
                    syncNote = "还没配对：音频都在手机里，配对之后点「现在同步」就能传",
                )
                return RetryOutcome.Ran
            }
            // Backoff, summary and notification are updated inside the gate, so two rounds never
            // interleave these writes.
            val block: suspend () -> Unit = {
                runOfflineSyncBlock(baseUrl, manual, store, onlyClientId, scope, app)
            }
            // A positive waitForGateMs waits up to that long for the gate. Otherwise a busy gate
            // returns SkippedBusy at once.
            val outcome = if (waitForGateMs > 0L) {
                syncGate.runExclusiveWaiting(waitForGateMs) { block() }
            } else {
                syncGate.runExclusive { block() }
            }
            // A skipped manual run explains why. A skipped automatic run keeps the existing note.
            if (outcome == RetryOutcome.SkippedBusy) {
                _state.value = _state.value.copy(
                    syncNote = if (manual) "上一次同步还在跑，这一次没跑（等它完再按）" else _state.value.syncNote,
                )
            }
            return outcome
        }

        fun storeOf(context: Context): MeetingDraftStore =
            MeetingDraftStore(File(context.applicationContext.filesDir, OFFLINE_DIR))

        fun localAudioUsage(context: Context): LocalAudioUsage {
            val store = storeOf(context)
            // Read errors count as no drafts with audio.
            val drafts = runCatching { store.withAudio() }.getOrDefault(emptyList())
            val days = AppPrefs.audioRetentionDays(context)
            // The plan weighs each draft by its own audio bytes, measured by totalAudioBytes,
            // against the retention days.
            val plan = OfflineMeetingRetention.plan(drafts, System.currentTimeMillis(), days) { d ->
                OfflineMeetingRetention.totalAudioBytes(store, listOf(d))
            }
            return LocalAudioUsage(
                drafts.size,
                OfflineMeetingRetention.totalAudioBytes(store, drafts),
                drafts.count { it.uploaded },
                plan.count,
                days,
            )
        }

        /**
         * Builds the same retention plan as localAudioUsage and deletes what it selects.
         */
        internal fun purgeExpiredAudio(context: Context, store: MeetingDraftStore = storeOf(context)): PurgeResult {
            val days = AppPrefs.audioRetentionDays(context)
            val drafts = runCatching { store.withAudio() }.getOrDefault(emptyList())
            val plan = OfflineMeetingRetention.plan(drafts, System.currentTimeMillis(), days) { d ->
                OfflineMeetingRetention.totalAudioBytes(store, listOf(d))
            }
            return purgePlan(store, plan)
        }

        fun purgeUploadedNow(context: Context): PurgeResult {
            val store = storeOf(context)
            val days = AppPrefs.audioRetentionDays(context)
            val drafts = runCatching { store.withAudio() }.getOrDefault(emptyList())
            val plan = OfflineMeetingRetention.plan(drafts, System.currentTimeMillis(), days) { d ->
                OfflineMeetingRetention.totalAudioBytes(store, listOf(d))
            }
            return purgePlan(store, plan)
        }

        private fun purgePlan(store: MeetingDraftStore, plan: RetentionPlan): PurgeResult {
            var files = 0
            var failed = 0
            var freed = 0L
            for (item in plan.items) {
                // Counts segment files present before purging. For example, 5 present and
                // out.files = 4 gives failed = 1.
                val before = item.draft.segments.count { store.segmentFile(item.draft.clientId, it.seq).isFile }
                val out = store.purgeAudio(item.draft)
                files += out.files
                freed += out.bytes
                failed += before - out.files
            }
            // drafts is the number of planned drafts, counted even if some of their files were not
            // deleted.
            return PurgeResult(plan.count, files, freed, failed)
        }

        data class LocalAudioUsage(
            val drafts: Int,
            val bytes: Long,
            val uploadedDrafts: Int,
            val expiredDrafts: Int,
            val retentionDays: Int,
        ) {
            val retentionLabel: String
                get() = OfflineMeetingRetention.label(retentionDays)

            val bytesText: String
                get() = RetentionPlan.humanBytes(bytes)
        }

        data class PurgeResult(
            val drafts: Int,
            val files: Int,
            val bytes: Long,
            val failed: Int = 0,
        ) {
            val note: String
                get() = when {
                    // The first branch covers an empty plan. The second reports partial failures.
                    // The last reports a full purge.
                    drafts == 0 -> "没有到期的本地音频（未上传的一律不动）"
                    failed > 0 -> "清了 $drafts 场（$files 个文件，${RetentionPlan.humanBytes(bytes)}），有 $failed 个文件没删掉"
                    else -> "已清理 $drafts 场已上传的本地音频（$files 个文件，${RetentionPlan.humanBytes(bytes)}）"
                }
        }
    }
}

/*
 * Stateless helpers for the phone-mic recorder: they convert buffered samples to seconds and
 * little-endian pcm16 bytes, gauge a frame's level, check a sealed segment's length and word the
 * notification and stop-time retry messages. Every input arrives as an argument, so call order
 * never matters.
 */
/**
 * 单段进度 = 缓冲里攒了多少秒。采样率未知或缓冲为空就给 0。
 */
internal fun progressOf(buffer: List<Short>, sampleRate: Int): Double {
    // 48000 samples at 16000 Hz give 3.0 seconds; a zero rate returns 0 rather than dividing by
    // it.
    if (sampleRate <= 0 || buffer.isEmpty()) return 0.0
    return buffer.size.toDouble() / sampleRate
}

/** 同一件事的重载：缓冲用 [PcmBuffer]，直接读 size。 */
internal fun progressOf(buffer: PcmBuffer, sampleRate: Int): Double {
    if (sampleRate <= 0 || buffer.size == 0) return 0.0
    return buffer.size.toDouble() / sampleRate
}

/**
 * 正常封段应当正好是 [segmentSeconds] 秒；偏离超过 [toleranceSeconds] 就返回问题描述，
 * 否则返回空串。段长设置无效或段长未知时不判。
 */
internal fun segmentLengthProblem(
    seq: Int,
    seconds: Double,
    segmentSeconds: Int,
    toleranceSeconds: Double = 0.25
): String {
    if (segmentSeconds <= 0) return ""
    if (seconds <= 0.0) return "" // 段长未知：宁漏判不误判
    // Both directions fail: with a 10-second setting, 9.8 s passes (off by 0.2) while 9.6 s or
    // 10.4 s is reported.
    if (abs(seconds - segmentSeconds) <= toleranceSeconds) return ""
    return "第 $seq 段只有 ${"%.2f".format(Locale.US, seconds)} 秒" +
        "（段长设置 $segmentSeconds 秒）：正常封段必须刚好一个段长" +
        "（暂停的零样本也算；只有结束时的尾段允许不足一段）"
}

/** 常驻通知的正文。错误优先，其次是结束/同步说明 */
internal fun notificationText(st: MicState): String = when {
    // Branch order sets priority: while active, a pending-sync note outranks the paused text.
    st.error.isNotBlank() -> st.error
    !st.active -> {
        val done = st.syncNote.ifBlank {
            st.stopNote.ifBlank { "正在把剩下的段传给 ECHO…" }
        }
        "录音已结束 · $done"
    }
    st.syncPending > 0 && st.syncNote.isNotBlank() -> st.syncNote
    st.paused -> "已静音（这段写空白，时长仍在累计）"
    st.syncPending > 0 -> "本机录音中 · 已缓存 ${st.syncPending} 段 · 等联网上传"
    else -> "在录（手机麦克风）· 已传 ${st.sent} 段"
}

/**
 * 结束录音前最后一次补传的结果文案：没有剩下的段就不提，
 * 否则按补传是被占用跳过还是没传完分别说明。
 */
internal fun stopRetryNote(outcome: RetryOutcome, left: Int): String = when {
    // With nothing left, the outcome is ignored.
    left <= 0 -> ""
    outcome == RetryOutcome.SkippedBusy ->
        "结束前的补传被另一轮重传占着，这一次没跑：还有 $left 段留在手机里（下次开录会接着试）"
    else ->
        "结束前的补传没传完：还有 $left 段留在手机里（下次开录会接着试）"
}

/** pcm16 小端：每个采样两字节 */
internal fun toPcmBytes(samples: List<Short>): ByteArray {
    val out = ByteArray(samples.size * 2)
    for ((i, s) in samples.withIndex()) {
        // -2 becomes bytes FE then FF.
        val v = s.toInt()
        out[i * 2] = (v and 0xFF).toByte() // 小端：低字节在前
        out[i * 2 + 1] = ((v shr 8) and 0xFF).toByte()
    }
    return out
}

/** ShortArray 版本，编码方式相同 */
internal fun toPcmBytes(samples: ShortArray): ByteArray {
    val out = ByteArray(samples.size * 2)
    for ((i, v) in samples.withIndex()) {
        val x = v.toInt()
        out[i * 2] = (x and 0xFF).toByte()
        out[i * 2 + 1] = ((x shr 8) and 0xFF).toByte()
    }
    return out
}

/**
 * [PcmBuffer] 版本：交给缓冲自己编码，**不经过 `List<Short>` 装箱**。
 */
internal fun toPcmBytes(buffer: PcmBuffer): ByteArray = buffer.toPcmBytes()

/** 麦克风电平 0f..1f：取前 n 个采样的 RMS * 3 封顶 */
internal fun rms(frame: ShortArray, n: Int): Float {
    // Guards the division by n below.
    if (n <= 0) return 0f
    var sumOfSquares = 0.0
    for (i in 0 until n) {
        val v = frame[i] / 32768.0
        sumOfSquares += v * v
    }
    // Steady samples of 16384 give RMS 0.5, times 3 is 1.5, capped to 1.0.
    return (sqrt(sumOfSquares / n) * 3f).coerceIn(0.0, 1.0).toFloat()
}

/** 时间戳 HH:mm:ss */
internal fun stamp(now: Long = System.currentTimeMillis()): String =
    SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date(now))
