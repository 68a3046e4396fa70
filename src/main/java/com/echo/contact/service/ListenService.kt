/*
 * Always-listening foreground service. It captures 16 kHz mono PCM, cuts an utterance when the
 * level stays under the tuning's silence threshold for the hang-over time, submits it through
 * ListenFlow as a voice command, waits for the reply and speaks it with the chosen engine (system
 * TTS through SpeakWait, ECHO audio through EchoBytesCache and PlayEchoBytesWait). Phases and texts
 * go to ListenState. It stops itself after the tuning's idle time without speech; headset keys
 * pause, resume or stop it when AppPrefs.mediaKeys is on. Beside it, eventLoop long-polls the
 * event feed and posts events through EventNotify.
 */
package com.echo.contact.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.session.MediaSession
import android.os.Build
import android.os.IBinder
import android.view.KeyEvent
import androidx.core.app.NotificationCompat
import com.echo.contact.MainActivity
import com.echo.contact.R
import com.echo.contact.audio.EchoCancel
import com.echo.contact.audio.EchoTtsPlayer
import com.echo.contact.audio.InputDevices
import com.echo.contact.audio.SystemTts
import com.echo.contact.audio.WavWriter
import com.echo.contact.data.ApiClient
import com.echo.contact.data.BackendTts
import com.echo.contact.data.PairStore
import com.echo.contact.data.dto.TtsRequest
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class ListenService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var loop: Job? = null
    private var events: Job? = null
    @Volatile private var userPaused = false
    private var mediaSession: MediaSession? = null
    private val tts = SystemTts(this)
    private val player by lazy { EchoTtsPlayer(this) }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        ApiClient.attachTokenProvider(RunLoopTokenProvider(this))
        // The engine starts binding now, so it is ready by the time the first reply comes.
        tts.init()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_STOP -> finish("")
            ACTION_PAUSE -> setPaused(true)
            ACTION_RESUME -> setPaused(false)
            else -> begin()
        }
        return START_NOT_STICKY
    }

    private fun begin() {
        if (loop != null) return
        userPaused = false
        ListenState.reset(ListenState.Phase.STARTING)
        enterForeground()
        if (AppPrefs.mediaKeys(this)) listenToMediaKeys()
        loop = scope.launch { runLoop() }
        events = scope.launch { RunLoopEventLoop(this@ListenService).run() }
    }

    private fun setPaused(paused: Boolean) {
        if (loop == null) return
        userPaused = paused
        ListenState.set(if (paused) ListenState.Phase.PAUSED else ListenState.Phase.LISTENING)
        notifyState()
    }

    /** Stops listening; a non-blank [why] stays on the card (OFF), otherwise the card just says off. */
    private fun finish(why: String, failed: Boolean = false) {
        loop?.cancel(); loop = null
        events?.cancel(); events = null
        runCatching { mediaSession?.release() }; mediaSession = null
        runCatching { player.stop() }
        runCatching { tts.stop() }
        ListenState.set(if (failed) ListenState.Phase.FAILED else ListenState.Phase.OFF, why)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() {
        runCatching { mediaSession?.release() }
        runCatching { tts.shutdown() }
        scope.cancel()
        if (ListenState.running) ListenState.set(ListenState.Phase.OFF)
        super.onDestroy()
    }

    // ---- 采集 → 断句 → 提交 → 等回话 → 念 --------------------------------------------------

    private suspend fun runLoop() {
        val base = PairStore.baseUrl(this)
        if (base == null) { finish("还没配对：先在「设置」里配对 ECHO", failed = true); return }
        val tuning = ListenPrefs.load(this)
        val flow = ListenFlow(ApiClient.create(base))
        val mode = EchoCancel.decide(tuning.keepListeningWhileSpeaking, EchoCancel.available())
        val minBuf = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val ar = try {
            @Suppress("MissingPermission") // 界面先要了 RECORD_AUDIO
            AudioRecord(EchoCancel.sourceFor(mode), SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, maxOf(minBuf * 2, FRAME_SAMPLES * 2))
        } catch (e: Exception) { finish("打不开麦克风：${e.message}", failed = true); return }
        if (ar.state != AudioRecord.STATE_INITIALIZED) {
            runCatching { ar.release() }
            finish("麦克风初始化失败：可能被别的应用占着", failed = true); return
        }
        val aec = if (mode == EchoCancel.Mode.FULL_DUPLEX) EchoCancel.attach(ar) else null
        runCatching { InputDevices.preferredInput(this)?.let { ar.setPreferredDevice(it) } }
        val frame = ShortArray(FRAME_SAMPLES)
        val utterance = ByteArrayOutputStream()
        var voiced = false
        var silentMs = 0L
        var lastSpeechAt = RunLoopElapsed()
        try {
            ar.startRecording()
            ListenState.set(ListenState.Phase.LISTENING)
            notifyState()
            while (scope.isActive && loop?.isActive == true) {
                if (userPaused) { delay(100); lastSpeechAt = RunLoopElapsed(); continue }
                val n = ar.read(frame, 0, frame.size)
                if (n < 0) { finish("麦克风读不出声音（错误 $n）", failed = true); return }
                if (n == 0) { delay(20); continue }
                val loud = levelOf(frame, n) >= tuning.silenceThreshold
                if (loud || voiced) utterance.write(toPcmBytes(frame.copyOf(n)))
                if (loud) { voiced = true; silentMs = 0; continue }
                if (voiced) {
                    silentMs += n * 1000L / SAMPLE_RATE
                    if (silentMs < tuning.hangoverMs) continue
                    // 一句说完：半双工时停采，念完再开，免得把自己的回话录进去。
                    val pcm = utterance.toByteArray()
                    utterance.reset(); voiced = false; silentMs = 0
                    if (mode == EchoCancel.Mode.HALF_DUPLEX) runCatching { ar.stop() }
                    round(flow, pcm)
                    if (mode == EchoCancel.Mode.HALF_DUPLEX) ar.startRecording()
                    lastSpeechAt = RunLoopElapsed()
                    if (!userPaused) ListenState.set(ListenState.Phase.LISTENING, ListenState.detail.value)
                    notifyState()
                } else if (RunLoopElapsed() - lastSpeechAt >= tuning.idleAutoStopMs) {
                    finish("${tuning.idleAutoStopMin} 分钟没听到说话，后台听写自动关了")
                    return
                }
            }
        } finally {
            runCatching { aec?.release() }
            runCatching { ar.stop() }; runCatching { ar.release() }
        }
    }

    private suspend fun round(flow: ListenFlow, pcm: ByteArray) {
        ListenState.countSegment()
        ListenState.set(ListenState.Phase.THINKING)
        notifyState()
        when (val heard = flow.submit(WavWriter.wrap(pcm, SAMPLE_RATE, 1, 16))) {
            is ListenFlow.Outcome.Heard -> {
                ListenState.set(ListenState.Phase.THINKING, "听到：${heard.text}")
                when (val reply = flow.awaitReply(heard.commandId)) {
                    is ListenFlow.Outcome.Reply -> speak(reply.text)
                    is ListenFlow.Outcome.Silent -> ListenState.set(ListenState.Phase.LISTENING, reply.why)
                    is ListenFlow.Outcome.Failed -> ListenState.set(ListenState.Phase.LISTENING, reply.message)
                    else -> Unit
                }
            }
            is ListenFlow.Outcome.Busy -> speak(heard.message)
            is ListenFlow.Outcome.Failed -> ListenState.set(ListenState.Phase.LISTENING, heard.message)
            else -> Unit
        }
    }

    /** Speaks [text] with the engine that Settings chose; ECHO audio falls back to the system voice. */
    private suspend fun speak(text: String) {
        val t = SpeechText.normalize(text.trim())
        if (t.isEmpty()) return
        ListenState.set(ListenState.Phase.SPEAKING, t)
        notifyState()
        if (SpeakPrefs.load(this) == SpeakPrefs.ENGINE_ECHO) {
            val bytes = BackendTts.synthesize(this, t)?.bytes ?: runCatching {
                PairStore.baseUrl(this)?.let { ApiClient.create(it).tts(TtsRequest(t)) }
                    ?.takeIf { it.isSuccessful }?.body()?.bytes()
            }.getOrNull()
            if (bytes != null && bytes.isNotEmpty()) {
                PlayEchoBytesWait(player, EchoBytesCache(player, bytes).cache()).await()
                return
            }
        }
        if (tts.available) SpeakWait(tts, t).await()
    }

    /** 长轮询事件流：从已存的游标接着拿，每条经 [EventNotify] 发通知。 */
    suspend fun eventLoop() {
        val base = PairStore.baseUrl(this) ?: return
        val api = ApiClient.create(base, ApiClient.LONG_READ_TIMEOUT_S)
        while (scope.isActive) {
            val cursor = AppPrefs.eventCursor(this)
            val feed = runCatching { api.events(cursor, if (cursor < 0) 0.0 else EVENT_WAIT_S).body() }.getOrNull()
            if (feed == null) { delay(EVENT_RETRY_MS); continue }
            if (cursor >= 0) {
                for (ev in feed.items) {
                    val (title, body) = EventNotify.summarize(ev.type, ev.payload) ?: continue
                    EventNotify.post(this, title, body, (ev.id % Int.MAX_VALUE).toInt())
                }
            }
            if (feed.cursor > cursor) AppPrefs.saveEventCursor(this, feed.cursor)
        }
    }

    // ---- 耳机键 ---------------------------------------------------------------------------

    private fun listenToMediaKeys() {
        mediaSession = MediaSession(this, "echo-listen").apply {
            setCallback(object : MediaSession.Callback() {
                override fun onMediaButtonEvent(intent: Intent): Boolean {
                    @Suppress("DEPRECATION")
                    val key = intent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT) ?: return false
                    if (key.action != KeyEvent.ACTION_DOWN) return true
                    when (ListenKeys.actionFor(key.keyCode, ListenState.running, userPaused)) {
                        ListenKeys.Action.PAUSE -> setPaused(true)
                        ListenKeys.Action.RESUME -> setPaused(false)
                        ListenKeys.Action.STOP -> finish("")
                        null -> return false
                    }
                    return true
                }
            })
            isActive = true
        }
    }

    // ---- 通知 --------------------------------------------------------------------------------

    private fun enterForeground() {
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "后台听写", NotificationManager.IMPORTANCE_LOW),
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            startForeground(NOTIF_ID, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        } else {
            startForeground(NOTIF_ID, buildNotification())
        }
    }

    private fun notifyState() {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        runCatching { nm.notify(NOTIF_ID, buildNotification()) }
    }

    private fun buildNotification(): Notification {
        val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        val open = PendingIntent.getActivity(this, 0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), flags)
        fun action(a: String, code: Int) =
            PendingIntent.getService(this, code, Intent(this, ListenService::class.java).setAction(a), flags)
        val (title, body) = ListenState.textsOf(ListenState.phase.value, ListenState.detail.value, ListenState.segments.value)
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setOngoing(true)
            .setContentIntent(open)
            .addAction(0, if (userPaused) "继续" else "暂停", action(if (userPaused) ACTION_RESUME else ACTION_PAUSE, 1))
            .addAction(0, "结束", action(ACTION_STOP, 2))
            .build()
    }

    companion object {
        const val ACTION_START = "com.echo.contact.LISTEN_START"
        const val ACTION_PAUSE = "com.echo.contact.LISTEN_PAUSE"
        const val ACTION_RESUME = "com.echo.contact.LISTEN_RESUME"
        const val ACTION_STOP = "com.echo.contact.LISTEN_STOP"
        private const val CHANNEL_ID = "echo_listen"
        const val NOTIF_ID = 4212
        private const val SAMPLE_RATE = 16000
        /** 100 ms per read. */
        private const val FRAME_SAMPLES = 1600
        private const val EVENT_WAIT_S = 25.0
        private const val EVENT_RETRY_MS = 5_000L

        fun start(context: Context) {
            context.startForegroundService(Intent(context, ListenService::class.java).setAction(ACTION_START))
        }

        fun stop(context: Context) {
            context.startService(Intent(context, ListenService::class.java).setAction(ACTION_STOP))
        }

        /** RMS of the first [n] samples on a 0..1 scale, compared with the silence threshold. */
        internal fun levelOf(frame: ShortArray, n: Int): Double {
            if (n <= 0) return 0.0
            var sum = 0.0
            for (i in 0 until n) { val v = frame[i] / 32768.0; sum += v * v }
            return kotlin.math.sqrt(sum / n)
        }
    }
}
