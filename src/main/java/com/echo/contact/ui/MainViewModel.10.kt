/*
 * Runs voice capture for three purposes (spoken commands, dictation and review rounds) and reports
 * each outcome in that purpose's own state flow. A start call records the purpose in
 * recordAsCommand and recordReviewRound, opens the recorder and launches a ticker. That purpose
 * flag then decides which note a failure, cancel or finish writes to. Command recordings are
 * uploaded under a round id, and every later write targets that id, so a newer round cannot be
 * overwritten by an older upload.
 */
package com.echo.contact.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewModelScope
import com.echo.contact.audio.InputDevices
import com.echo.contact.service.ListenState
import com.echo.contact.service.MeetingMicService
import java.io.IOException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.HttpException

class MainViewModel : BaseViewModel() {
    private val _submit = MutableStateFlow(SubmitState())
    private val _speakNote = MutableStateFlow<String?>(null)
    private val _reviewRoundNote = MutableStateFlow<String?>(null)
    private val _voiceText = MutableStateFlow("")
    private val _dictateNote = MutableStateFlow<String?>(null)
    val dictateNote: StateFlow<String?> = _dictateNote.asStateFlow()
    // 录音状态与已录时长（毫秒）
    private val _recording = MutableStateFlow(false)
    private val _recordMs = MutableStateFlow(0L)
    /**
     * Polling job that updates _recordMs; it is cancelled before _recording is cleared so it
     * cannot also cancel the recorder.
     */
    private var recordTicker: Job? = null

    private companion object

    /**
     * Returns true without restarting when a recording is already running. The purpose flags are
     * set before the recorder opens, so a failure is reported in the right place.
     */
    fun startRecording(asCommand: Boolean = true, reviewRound: Boolean = false): Boolean {
        if (_recording.value) return true
        recordAsCommand = asCommand
        recordReviewRound = reviewRound
        // 新录就清掉上一段的灰字，别让旧提示留着挡新状态
        _dictateNote.value = null
        // 点录音就是新的一条输入：先把灰字和上一条结果收束掉
        if (asCommand) beginCommandRound()
        // 用首选的输入设备；取不到就交给录音器自己选
        val mic = runCatching { InputDevices.preferredInput(getApplication()) }.getOrNull()
        val ok = recorder.start(mic)
        if (!ok) {
            // 开不了麦就直接说原因，不静默假装在录
            if (reviewRound) {
                _reviewRoundNote.value = "开不了麦克风（被别的应用占着，或设备不给开）：这次没开始录"
            } else if (asCommand) {
                noteCommandMicFailure("开不了麦克风（可能被别的应用占着，或权限没给）：这条没发出去")
            } else {
                _dictateNote.value = "开不了麦克风（被别的应用占着，或设备不给开）：这次没开始录"
            }
            return false
        }
        _recording.value = true
        _recordMs.value = 0L
        // The ticker polls every 100 ms. If elapsedMs() is still 0 after about 30 polls (3
        // seconds), it cancels and reports that no audio ever arrived.
        recordTicker = viewModelScope.launch {
            // 开录 3 秒内一直没收到任何音频，就当麦被占着：停下并把原因说出来
            val openT = System.currentTimeMillis()
            while (_recording.value) {
                val ms = recorder.elapsedMs()
                _recordMs.value = ms
                if (ms <= 0L && System.currentTimeMillis() - openT >= 3_000L) {
                    recorder.cancel()
                    _recording.value = false
                    _recordMs.value = 0L
                    noteRecordFailure("麦克风一个字都没收到（多半被占着）：这次没有录音，已停止")
                    return@launch
                }
                delay(100)
            }
        }
        return true
    }

    // 录音中途失败，按这次录音的用途回到各自的提示
    private fun noteRecordFailure(reason: String) {
        if (recordAsCommand) noteCommandMicFailure(reason)
        else if (recordReviewRound) _reviewRoundNote.value = reason
        else _dictateNote.value = reason
    }

    // 复盘用的按住说话：先过闸门（权限、是否已在录、会议麦、听写占麦），拦下就给出原因
    fun startReviewDictation(): Boolean {
        val decision = dictationGate(hasMicPermission(), _recording.value,
            MeetingMicService.state.value.active,
            listenHoldsMic(ListenState.phase.value))
        if (decision is DictationGate.Blocked) {
            _dictateNote.value = decision.reason
            return false
        }
        _dictateNote.value = null
        // This passes reviewRound as false, so mic failures land in the dictation note. On a
        // failure, the message startRecording wrote is then replaced by micFailReason.
        if (startRecording(asCommand = false)) return true
        // 开录失败：按会议麦和听写的占用情况说明原因
        _dictateNote.value = micFailReason(
            MeetingMicService.state.value.active, listenHoldsMic(ListenState.phase.value))
        return false
    }

    private fun hasMicPermission() = ContextCompat.checkSelfPermission(
        getApplication(), Manifest.permission.RECORD_AUDIO
    ) == PackageManager.PERMISSION_GRANTED

    // 这次录音是不是语音指令
    private var recordAsCommand = true

    private fun beginCommandRound() {
        _voiceText.value = ""
        _submit.value = SubmitState()
    }

    /**
     * Opens a fresh failed round with a new id, so any earlier result is not shown as the outcome
     * of this attempt.
     */
    private fun noteCommandMicFailure(reason: String) {
        // 同一句话既进灰字又开新一轮：否则上一轮的结果还以为这次录已发出
        _speakNote.value = reason
        _submit.value = failedRound(nextRoundId(), "（语音）", reason)
    }

    private var recordReviewRound = false

    fun finishRecording() {
        // Finishing while idle never touches the recorder. Review rounds get their own note, and
        // otherwise the current submit state only gains a blocked note.
        if (!_recording.value) {
            // 复盘和语音指令各回各自的提示
            if (recordReviewRound) {
                _reviewRoundNote.value = "没在录音：这次没有提交（按住「按住说话」说，或已经在提交了）"
            } else {
                _submit.value = _submit.value.withBlockedNote(
                    "没在录音：这次没有发出去（可能已经提交过了，看下面的结果）"
                )
            }
            return
        }
        recordTicker?.cancel()
        _recording.value = false
        // The review flag is read and cleared before stopping, so the next recording starts
        // without it whatever path this one takes.
        val reviewRound = recordReviewRound
        recordReviewRound = false
        // The duration is captured before stop() and is also used to explain a null wav.
        val durationMs = recorder.elapsedMs()
        val wav = recorder.stop()
        if (reviewRound) {
            finishReviewRoundUpload(wav, durationMs)
            return
        }
        // 录失败不再伪装发出：没有真 wav 就不上传、不进转圈，原因说人话
        if (wav == null) {
            val note = recordingTooShortNote(durationMs)
            _speakNote.value = note
            _submit.value = failedRound(nextRoundId(), "（语音）", note)
            return
        }
        val round = nextRoundId()
        // The round id is fixed here. Every later write targets it, so a newer round started
        // meanwhile is left alone.
        _submit.value = startingRound(round, "（语音，正在转写…）", SubmitPhase.Sending,
            "正在上传给 ECHO 转写…", System.currentTimeMillis())
        viewModelScope.launch {
            try {
                // Claimed before the upload, this id is passed to awaitResult along with the
                // returned commandId.
                val maxIdBefore = claimFloorId()
                val body = wav.toRequestBody("audio/wav".toMediaType())
                val r = api().voiceCommand(body)
                val b = r.body()
                if (r.isSuccessful && b?.ok == true) {
                    // 转写结果没法当指令用时，只把提示写进这一轮
                    val hearNote = voiceHearNote(b.text)
                    // A non-empty hear note means the transcript cannot be used as a command, so
                    // the round fails with that note and no result is awaited.
                    if (hearNote.isNotEmpty()) {
                        writeRound(round) { it.copy(phase = SubmitPhase.Failed, stage = hearNote) }
                        return@launch
                    }
                    val heard = b.text ?: ""
                    _voiceText.value = heard
                    writeRound(round) { it.copy(text = heard, stage = b.message ?: it.stage) }
                    val now = _submit.value
                    // Returns early if ownsRound reports that the current state no longer belongs
                    // to this round.
                    if (!ownsRound(now, round)) return@launch
                    // 拿到了这一句的 commandId 就传入，让 awaitResult 认准对应的那一条
                    awaitResult(heard, maxIdBefore, b.commandId, round)
                } else {
                    // 忙碌码走 busy，不算失败
                    val msg = if (r.isSuccessful) (b?.message ?: "ECHO 没能处理这段语音") else parseError(r)
                    if (!r.isSuccessful && isBusyCode(r.code())) busy(round, msg, speakIt = true)
                    else fail(round, msg)
                    return@launch
                }
                // 这一轮仍归自己且已完成，就把结果念出来
                val done = _submit.value
                // Speech is produced only when this round still owns the state, has reached Done
                // and has non-blank speak text.
                if (ownsRound(done, round) && done.phase == SubmitPhase.Done && done.speak.isNotBlank()) speak(done.speak)
            } catch (e: HttpException) {
                fail(round, parseHttp(e))
            } catch (e: IOException) {
                fail(round, "无法连接：${e.message}")
            } catch (e: Exception) {
                fail(round, "上传语音出错：${e.message}")
            }
        }
    }

    // 不提交：丢掉这段录音
    fun cancelRecording(asCommand: Boolean = true) {
        recordTicker?.cancel()
        _recording.value = false
        // The review flag is captured before it is cleared, so a non-command cancel still knows
        // which note to use.
        val wasReviewRound = recordReviewRound
        recordReviewRound = false
        recorder.cancel()
        _recordMs.value = 0L
        // A command cancel replaces the whole submit state with a fresh one that carries only the
        // cancel note.
        if (asCommand) _submit.value = SubmitState(blockedNote = "这次录音取消了，没有发出去")
        else if (wasReviewRound) _reviewRoundNote.value = "这一轮录音取消了，没有提交"
        else _dictateNote.value = "这次录音取消了，没有发出去"
    }

    // 丢掉复盘这一轮的录音，不提交
    fun cancelReviewRound() {
        // Goes to the review-round note only if recordReviewRound is still set, and otherwise to
        // the dictation note.
        cancelRecording(asCommand = false)
    }

    private fun fail(roundId: Long, msg: String) {
        writeRound(roundId) { it.copy(phase = SubmitPhase.Failed, stage = msg) }
    }

    // 忙碌出口：不算失败，消息为空时用默认话术，需要时念出来
    private fun busy(roundId: Long, msg: String, speakIt: Boolean = false) {
        // A blank message such as "" falls back to the default text. The round is marked Done
        // rather than Failed.
        val text = msg.ifBlank { "我这边正忙着上一件事，等它完了再说一次。" }
        writeRound(roundId) { it.copy(phase = SubmitPhase.Done, stage = text) }
        if (speakIt) speak(text)
    }
}
