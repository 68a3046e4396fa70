/*
 * Pure helpers with no I/O or shared state that turn review-screen state into user-facing text and
 * tile or tap decisions. A stop response goes through stoppedFlag, then reviewStopNote. The today
 * button goes through reviewTodayTap, the feature panel through reviewFeatureTiles, and errors
 * through reviewFailureLine.
 */
package com.echo.contact.ui

import com.echo.contact.data.dto.ReviewDay
import com.echo.contact.data.dto.ReviewTurn
import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.echo.contact.data.dto.DailyReviewState
import com.echo.contact.data.dto.DailyReviewSummary
import com.echo.contact.data.dto.ReviewHistoryDetail
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Today
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.vector.ImageVector
import com.echo.contact.ui.theme.EchoPalette
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.layout.width
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.graphics.Color
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.VolumeUp
import androidx.compose.material3.IconButton

const val REVIEW_DAY_EMPTY = "这一天没有回顾记录。若是今天：返回后点「开始回顾」开始一场，第一条就会出现在这里。"
const val REVIEW_DAY_OPEN_FAILED = "打开这一天失败"
const val REVIEW_FEATURE_TITLE = "回顾功能"
const val REVIEW_HISTORY_EMPTY = "还没有回顾历史。点「开始回顾」开始一场，这里就会出现第一天。"
const val REVIEW_HISTORY_FAILED = "回顾历史读取失败"
const val REVIEW_HISTORY_TITLE = "历史回顾"
const val REVIEW_MIC_BLOCKED = "开不了麦克风（可能被别的应用占着，或权限没给）：这次没开始录"
const val REVIEW_STOPPED = "已停止主机上的回顾"
const val REVIEW_STOP_NOT_RUNNING = "主机上这场回顾已经不在跑了（没有可停的）"
const val REVIEW_STOP_REQUESTED = "已请求停止主机上的回顾"

/** 失败行:前缀 + 去空白的原因;原因缺失或为空时给一句兜底说明。 */
fun reviewFailureLine(prefix: String, reason: String?): String {
    val trimmed = reason?.trim().orEmpty()
    val fallback = "未知原因（没拿到错误信息）"
    // A null or whitespace-only reason trims to "", so the fallback is used: prefix plus fallback.
    return "$prefix：${trimmed.ifEmpty { fallback }}"
}

// 读停止响应 body 里的 `stopped` 字段;body 缺失或该字段不是布尔值时返回 null。
fun stoppedFlag(body: Map<String, Any?>?): Boolean? =
    (body?.get("stopped") as? Boolean)

/**
 * Null means the body carried no boolean `stopped`, so the note only says a stop was requested.
 */
fun reviewStopNote(stopped: Boolean?): String = when (stopped) {
    true  -> REVIEW_STOPPED
    false -> REVIEW_STOP_NOT_RUNNING
    null  -> REVIEW_STOP_REQUESTED
}

fun reviewTodayTap(today: String, summaryLoaded: Boolean, todayTurns: Int): ReviewTodayTap = when {
    // Checked before the turn count, so an unloaded summary's default zero is never reported as
    // "no review today". OpenDay is returned only when todayTurns ≥ 1.
    !summaryLoaded || today.isBlank() ->
        ReviewTodayTap.Note("还没读到今天的回顾状态：先点「刷新」，或检查与电脑的连接")
    todayTurns <= 0 ->
        ReviewTodayTap.Note("今天还没有回顾：点「开始回顾」开始一场，第一条就会出现在这里")
    else -> ReviewTodayTap.OpenDay(today)
}

/**
 * For example, count=5 and true give "5 轮 · 当天工作日志已存在".
 */
fun reviewDaySubtitle(count: Int, vaultNoteExists: Boolean): String =
    "$count 轮 · ${if (vaultNoteExists) "当天工作日志已存在" else "当天工作日志还没生成"}"

// 只有明确为 false 时才提示;true 或未知时不显示。
fun reviewTurnRegistryNote(registered: Boolean?): String =
    if (registered == false) "这一轮没检测到工作日志更新（技能可能没装，或这次没有可登记的内容）" else ""

fun reviewFeatureTiles(
    running: Boolean, enabled: Boolean, ready: Boolean,
    todayTurns: Int, hasBrief: Boolean, speaking: Boolean,
    todayFailed: Int = 0, summaryLoaded: Boolean = true,
): List<ReviewFeatureTile> {
    // The first match wins, so running outranks disabled or not ready. For example, todayTurns=3
    // and todayFailed=1 give "今天已回顾 3 轮（1 轮失败）". Failures with zero turns fall to the else branch.
    val todayStatus = when {
        running                   -> "进行中"
        !enabled                  -> "未启用"
        !ready                    -> "未就绪"
        !summaryLoaded            -> "还没读到今天的状态"
        todayTurns > 0 && todayFailed > 0 -> "今天已回顾 ${todayTurns} 轮（${todayFailed} 轮失败）"
        todayTurns > 0            -> "今天已回顾 ${todayTurns} 轮"
        else                      -> "今天还没回顾"
    }
    val dictateStatus = "录一段口述，ECHO 转写并整理"
    val dictateEnabled = true
    // 有播报且当前没在念时才能点播报。
    val speakEnabled = hasBrief && !speaking
    val speakStatus = when {
        // hasBrief is checked first, so an existing brief is offered even when summaryLoaded is
        // false.
        hasBrief -> "念今天 / 最近一次的播报"
        !summaryLoaded -> "还没读到播报（点「刷新」）"
        else -> "还没有可念的播报"
    }
    // The order is always TODAY, DICTATE, SPEAK, and the TODAY tile is always enabled.
    return listOf(
        ReviewFeatureTile(ReviewFeature.TODAY, todayStatus, enabled = true),
        ReviewFeatureTile(ReviewFeature.DICTATE, dictateStatus, enabled = dictateEnabled),
        ReviewFeatureTile(ReviewFeature.SPEAK, speakStatus, enabled = speakEnabled),
    )
}

/** 回顾日列按日期倒序。 */
fun reviewDaysDescending(days: List<ReviewDay>): List<ReviewDay> =
    days.sortedByDescending { it.date }

/*
 * Renders the review tab as one scrolling column driven by the state flows that MainViewModel
 * exposes. When a day is open, the day view replaces the whole tab. Otherwise the column shows the
 * feature tiles, then either the start prompt or the live multi-turn session with its messages and
 * input, then dictation status, the overview card and the day history. Microphone permission is
 * checked when the user taps, and a launcher asks for it only if it is missing. The ad-hoc note
 * and the typed turn text are local remembered state and are not passed back to the view model.
 */
// Collects the view-model state, sets up the dictation and round permission
// launchers, and lays out the review list, or the day view when a day is open.
@Composable
fun ReviewTab(vm: MainViewModel) {
    val reviewState by vm.review.collectAsState()
    val summary by vm.reviewSummary.collectAsState()
    val reviewNote by vm.reviewNote.collectAsState()
    val reviewDays by vm.reviewDays.collectAsState()
    val reviewDaysNote by vm.reviewDaysNote.collectAsState()
    val reviewDay by vm.reviewDay.collectAsState()
    val speaking by vm.speaking.collectAsState()
    val recording by vm.recording.collectAsState()
    val recordMs by vm.recordMs.collectAsState()
    val submitting by vm.reviewSubmitting.collectAsState()
    val submittingNote by vm.reviewSubmittingNote.collectAsState()
    val dictateNote by vm.dictateNote.collectAsState()
    val voiceText by vm.voiceText.collectAsState()
    val session by vm.reviewSession.collectAsState()
    val sessionNote by vm.reviewSessionNote.collectAsState()
    val starting by vm.reviewStarting.collectAsState()
    val ended by vm.reviewEnded.collectAsState()
    val roundBusy by vm.reviewRoundBusy.collectAsState()
    val roundNote by vm.reviewRoundNote.collectAsState()
    val speakNote by vm.speakNote.collectAsState()
    // ReviewTabTiles sets this through onLocalNote. It lasts across recompositions but is lost
    // when the tab leaves the composition.
    var localNote by remember { mutableStateOf<String?>(null) }
    var reviewInput by remember { mutableStateOf("") }
    val context = LocalContext.current

    // Dictation is started whatever the permission result is
    val micLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) {
        vm.startReviewDictation()
    }

    // The early return skips everything below, including the second permission launcher and the
    // whole list, for as long as a day is open.
    if (reviewDay != null) {
        ReviewDayView(
            detail = reviewDay!!,
            speaking = speaking,
            speakNote = speakNote,
            onSpeak = { vm.speakReviewDay(reviewDay!!.date) },
            onSpeakText = { vm.speak(it) },
            onDismissSpeakNote = { vm.clearSpeakNote() },
            onBack = { vm.closeReviewDay() },
        )
        return
    }

    // 持久会话进行中时：连续多轮对话
    val sessionActive = session != null && !ended
    val voiceRoundMic = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted -> if (granted) vm.startReviewRound() }
    // Tiles treat the tab as running if reviewState reports running or a session is active. A null
    // reviewState makes canRun and hasBrief false.
    val reviewRunning = reviewState?.running == true || sessionActive
    val canRun = reviewState?.enabled == true
    val hasBrief = reviewState?.ready == true
    // Missing summary counts fall back to 0, and hasRealtime only says whether a summary has
    // loaded. The dictate tile is removed during an active session because turns then go through
    // ReviewTurnInput.
    val featureTiles = reviewFeatureTiles(
        running = reviewRunning,
        enabled = canRun,
        ready = hasBrief,
        todayTurns = summary?.todayTurns ?: 0,
        hasBrief = !summary?.lastBrief.isNullOrBlank(),
        speaking = speaking,
        todayFailed = summary?.todayFailed ?: 0,
        summaryLoaded = summary != null,
    ).filterNot { sessionActive && it.feature == ReviewFeature.DICTATE }
    val orderedReviewDays = reviewDaysDescending(reviewDays)
    val onReviewDictate: () -> Unit = {
        val granted = context.checkSelfPermission(
            Manifest.permission.RECORD_AUDIO,
        ) == PackageManager.PERMISSION_GRANTED
        if (granted) vm.startReviewDictation() else micLauncher.launch(Manifest.permission.RECORD_AUDIO)
    }
    // Returns vm.startReviewRound's result when permission is already held. It returns false when
    // it had to ask, so the caller knows no round has started yet; the launcher callback starts it
    // later if the user grants permission.
    val onVoiceRound: () -> Boolean = {
        val granted = context.checkSelfPermission(
            Manifest.permission.RECORD_AUDIO,
        ) == PackageManager.PERMISSION_GRANTED
        if (granted) { vm.startReviewRound() } else { voiceRoundMic.launch(Manifest.permission.RECORD_AUDIO); false }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = androidx.compose.foundation.layout.PaddingValues(16.dp, 8.dp, 16.dp, 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            ReviewTabTiles(
                tiles = featureTiles,
                vm = vm,
                onReviewDictate = onReviewDictate,
                summary = summary,
                onLocalNote = { localNote = it },
            )
        }

        // A blank note is treated like null, so an empty string never adds a card.
        localNote?.takeIf { it.isNotBlank() }?.let { note ->
            item {
                ReviewLocalNoteCard(note)
            }
        }

        // The start prompt also gets the ended flag, so it can reflect a finished session.
        if (!sessionActive) {
            item {
                ReviewStartPrompt(starting, ended, sessionNote, vm)
            }
        }

        if (session != null && ended) {
            item {
                ReviewSessionEnded(session)
            }
        }

        if (sessionActive) {
            item {
                ReviewSessionHeader(session, summary, sessionNote, roundNote, roundBusy, vm)
            }
            // sessionActive already implies session is non-null, so this `!!` cannot throw.
            val s = session!!
            items(s.messages) { message ->
                ReviewMessageItem(message)
            }
            item {
                ReviewTurnInput(
                    onStartRecord = onVoiceRound,
                    reviewInput = reviewInput,
                    inputValue = { reviewInput = it },
                    vm = vm,
                    roundBusy = roundBusy,
                    roundNote = roundNote,
                    recording = recording,
                    recordMs = recordMs,
                )
            }
        }

        // Shown only outside a session, and only while something is in progress or still to show.
        // For example, after a dictation finishes with voiceText "hi" and no notes, the card stays
        // until voiceText is cleared.
        if (!sessionActive && (recording || submitting || voiceText.isNotBlank() || submittingNote != null || dictateNote != null)) {
            item {
                ReviewDictationStatus(
                    recording = recording,
                    recordMs = recordMs,
                    submitting = submitting,
                    voiceText = voiceText,
                    submittingNote = submittingNote,
                    dictateNote = dictateNote,
                    vm = vm,
                )
            }
        }

        item {
            ReviewOverview(
                reviewState = reviewState,
                summary = summary,
                reviewNote = reviewNote,
                speakNote = speakNote,
                speaking = speaking,
                vm = vm,
            )
        }
        item { ReviewHistoryHeader() }

        // Same blank-as-null rule as localNote.
        reviewDaysNote?.takeIf { it.isNotBlank() }?.let { note ->
            item {
                ReviewDaysNote(note)
            }
        }

        // The empty placeholder appears only when there are no days and no days note, so a note is
        // never followed by a redundant empty message.
        if (orderedReviewDays.isEmpty()) {
            if (reviewDaysNote.isNullOrBlank()) {
                item {
                    ReviewDaysEmpty()
                }
            }
        } else {
            // Keys are the day dates, which keeps rows stable as days arrive. LazyColumn throws on
            // duplicate keys, so each date must appear only once.
            items(
                orderedReviewDays,
                key = { it.date },
            ) { day ->
                ReviewDayItem(day, vm)
            }
        }
    }
}

/*
 * Wraps each Compose State or MutableState holder of the review tab in a one-line function that
 * returns, or for the two mutable holders sets, its current value, so callers go through these
 * functions instead of touching value directly.
 */
// Readers and writers for the review tab's delegated state values.
fun readReview(review: State<DailyReviewState>) = review.value
/**
 * Each reader returns the snapshot value at call time; when called during composition the read is
 * recorded, so the calling scope recomposes when that holder changes.
 */
fun readSummary(summary: State<DailyReviewSummary>) = summary.value
fun readNote(note: State<String>) = note.value
private fun readDays(days: State<List<ReviewDay>>) = days.value
private fun readDaysNote(daysNote: State<String>) = daysNote.value
private fun readDay(day: State<ReviewHistoryDetail>) = day.value
fun readSpeaking(speaking: State<Boolean>) = speaking.value
fun readRecording(recording: State<Boolean>) = recording.value
/**
 * Returns the Long in recordMs unchanged, with no unit conversion or clamping here.
 */
fun readRecordMs(recordMs: State<Long>) = recordMs.value
fun readSubmitting(submitting: State<Boolean>) = submitting.value
fun readSubmittingNote(submittingNote: State<String>) = submittingNote.value
fun readDictateNote(dictateNote: State<String>) = dictateNote.value
fun readVoiceText(voiceText: State<String>) = voiceText.value
fun readSession(session: State<ReviewSession>) = session.value
fun readSessionNote(sessionNote: State<String>) = sessionNote.value
fun readReviewStarting(reviewStarting: State<Boolean>) = reviewStarting.value
fun readReviewEnded(reviewEnded: State<Boolean>) = reviewEnded.value
fun readRoundBusy(roundBusy: State<Boolean>) = roundBusy.value
fun readRoundNote(roundNote: State<String>) = roundNote.value
fun readSpeakNote(speakNote: State<String>) = speakNote.value

/**
 * Kept private, so code outside this file can set the local note through writeLocalNote but cannot
 * read it through this function.
 */
private fun readLocalNote(localNote: MutableState<String>) = localNote.value
/**
 * Assigning value replaces the whole string and notifies snapshot readers, so any composable that
 * read localNote is scheduled to recompose.
 */
fun writeLocalNote(localNote: MutableState<String>, v: String) { localNote.value = v }
fun readReviewInput(reviewInput: MutableState<String>) = reviewInput.value
/**
 * The setter takes the full new text, so callers pass the complete updated string rather than only
 * the edit.
 */
fun writeReviewInput(reviewInput: MutableState<String>, v: String) { reviewInput.value = v }

/*
 * Renders one review feature tile as a card whose icon, title color and tap handling all follow
 * the tile's enabled flag. featureIcon maps each ReviewFeature value to a Material icon.
 */
// Draws one review feature as a card with an icon, title and subtitle; only enabled tiles are tappable.
@Composable
private fun ReviewFeatureCard(tile: ReviewFeatureTile, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // One tint drives both the icon and the title, so a disabled tile greys out as a whole.
    val tint = if (tile.enabled) EchoPalette.accent else EchoPalette.muted
    // Disabled tiles get the caller's modifier unchanged, so no click handling is attached and
    // onClick never runs for them.
    EchoCard(
        modifier = if (tile.enabled) modifier.clickable(onClick = onClick) else modifier,
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // The icon has a null contentDescription because the title beside it already names
                // the feature.
                Icon(featureIcon(tile.feature), contentDescription = null, modifier = Modifier.size(18.dp), tint = tint)
                Spacer(Modifier.size(6.dp))
                // The title is capped at one line.
                Text(tile.feature.title, color = tint, maxLines = 1, style = MaterialTheme.typography.labelLarge)
            }
            Spacer(Modifier.height(6.dp))
            // The subtitle is allowed three lines.
            MutedLine(tile.subtitle, maxLines = 3)
        }
    }
}

/**
 * This when has no else branch, so adding a ReviewFeature value breaks compilation until it gets
 * an icon here.
 */
private fun featureIcon(feature: ReviewFeature): ImageVector = when (feature) {
    ReviewFeature.TODAY -> Icons.Default.Today
    ReviewFeature.DICTATE -> Icons.Default.Mic
    ReviewFeature.SPEAK -> Icons.Default.VolumeUp
}

/*
 * Renders the dictation card from state supplied by the caller, and reports taps back only through
 * onDone and onCancel. The header and the body pick their state in the same order: submitting
 * first, then recording, then idle. Below that, the transcript and the two notes each show on
 * their own test, whatever the state.
 */
// The dictation card: shows the voice-recording state, the submitting state and the notes below them.
@Composable
fun DictationCard(
    recording: Boolean,
    recordMs: Long,
    submitting: Boolean,
    voiceText: String,
    submittingNote: String?,
    dictateNote: String?,
    onDone: () -> Unit,
    onCancel: () -> Unit,
) {
    EchoCard {
        Column {
            // The header colour and subtitle follow the same precedence. For example, recordMs
            // 12345 divided by 1000.0 is 12.345, which prints as 12.3 seconds. When idle, the
            // subtitle is empty and the text is muted.
            CardHeader(
                "车里口述",
                trailingColor = if (submitting) EchoPalette.purple else if (recording) EchoPalette.red else EchoPalette.muted,
                trailing = if (submitting) "整理中…" else if (recording) "录音中 " + "%.1f".format(recordMs / 1000.0) + " 秒" else "",
                dotColor = if (recording) EchoPalette.red else EchoPalette.purple,
            )
            Spacer(Modifier.height(8.dp))
            // Because submitting is tested first, the Done and Cancel buttons stay hidden while
            // submitting, even if recording is still true. When both flags are false, no control
            // row is drawn.
            if (submitting) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.size(16.dp))
                    Spacer(Modifier.size(8.dp))
                    Text("正在整理…（通常 2–3 分钟）", style = MaterialTheme.typography.bodySmall)
                }
            } else if (recording) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Button(onClick = onDone) {
                        Icon(Icons.Filled.CheckCircle, contentDescription = null, Modifier.size(14.dp))
                        Spacer(Modifier.size(6.dp))
                        Text("说完")
                    }
                    TextButton(onClick = onCancel) {
                        Icon(Icons.Filled.Cancel, contentDescription = null, Modifier.size(14.dp))
                        Spacer(Modifier.size(6.dp))
                        Text("取消")
                    }
                }
            }
            // isNotBlank keeps an empty or whitespace-only transcript from adding a spacer and a
            // bare prefix.
            if (voiceText.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                MutedLine("ECHO 听成：" + voiceText, maxLines = 4)
            }
            // Only null hides this note, so an empty string still adds the spacer and a line.
            if (submittingNote != null) {
                Spacer(Modifier.height(4.dp))
                MutedLine(submittingNote, EchoPalette.purple)
            }
            (dictateNote?.takeIf { it.isNotBlank() })?.let { note ->
                Spacer(Modifier.height(4.dp))
                // The dictate note shows only when it is non-null and not blank, and it always
                // comes last in the card.
                MutedLine(note, EchoPalette.yellow, 4)
            }
        }
    }
}

/*
 * Renders the daily review status card from the review state and summary it is given, holding no
 * state of its own. The review flags and today's counts pick one badge. The last brief, or a
 * fallback line, goes under the header, followed by any result note and a speak note that can be
 * dismissed. The button row and the stop-review action only report clicks through the callbacks,
 * so the caller owns speaking, refreshing and stopping; the speaking flag decides which of the
 * speech controls can be used.
 */
// Daily review status card: state badge, last brief, notes and speak controls.
@Composable
private fun ReviewStatusCard(
    review: DailyReviewState?,
    summary: DailyReviewSummary?,
    note: String?,
    speakNote: String?,
    speaking: Boolean,
    onSpeak: () -> Unit,
    onRefresh: () -> Unit,
    onStop: () -> Unit,
    onStopHost: () -> Unit,
    onDismissSpeakNote: () -> Unit,
) {
    // A null review counts as not running, not enabled and not ready, and a null summary counts as
    // zero turns and zero failures.
    val running = review?.running == true
    val enabled = review?.enabled == true
    val ready = review?.ready == true
    val todayTurns = summary?.todayTurns ?: 0
    val todayFailed = summary?.todayFailed ?: 0

    // 状态标签及其颜色
    val (badgeText, badgeColor) = when {
        // Branch order decides the badge: running wins over everything, then disabled, then not
        // ready. For example, 3 turns with 1 failure on a ready review gives the yellow "3 rounds
        // (1 failed)" badge, and with 0 failures it gives the green one.
        running -> "进行中" to EchoPalette.purple
        !enabled -> "未启用" to EchoPalette.muted
        !ready -> "未就绪" to EchoPalette.yellow
        todayTurns > 0 && todayFailed > 0 -> "今天已回顾 ${todayTurns} 轮（${todayFailed} 轮失败）" to EchoPalette.yellow
        todayTurns > 0 -> "今天已回顾 ${todayTurns} 轮" to EchoPalette.green
        else -> "今天还没回顾" to EchoPalette.muted
    }

    EchoCard {
        Column {
            CardHeader("每日回顾", badgeColor, badgeText, badgeColor)
            // 未就绪：在下面提示 reason
            if (!ready) {
                // The reason is shown only while not ready and only when it is not blank, so a
                // ready review hides any leftover reason.
                review?.reason?.takeIf { it.isNotBlank() }?.let {
                    Spacer(Modifier.height(4.dp))
                    MutedLine(it)
                }
            }
            // 末次回顾简报
            summary?.lastBrief?.takeIf { it.isNotBlank() }?.let { brief ->
                Spacer(Modifier.height(6.dp))
                // lastAt only becomes a prefix followed by a full-width space; when it is null the
                // prefix is empty and the brief stands alone.
                val header = summary?.lastAt?.let { "$it　" }.orEmpty()
                Text(
                    text = header + brief,
                    style = MaterialTheme.typography.bodySmall,
                    color = EchoPalette.muted,
                    maxLines = 5,
                    overflow = TextOverflow.Ellipsis,
                )
            } ?: run {
                // This runs when the brief is missing or blank. A loaded summary with no brief
                // gets the plain no-record line, while a null summary means nothing was read yet
                // and gets the yellow hint to refresh or check the connection.
                if (summary != null) {
                    Spacer(Modifier.height(6.dp))
                    MutedLine("还没有回顾记录。")
                } else {
                    Spacer(Modifier.height(6.dp))
                    MutedLine("还没读到回顾状态（点「刷新」或检查与电脑的连接）", EchoPalette.yellow)
                }
            }
            // 操作结果的提示
            note?.let {
                Spacer(Modifier.height(4.dp))
                MutedLine(it, EchoPalette.yellow)
            }
            // 朗读提示，可点掉收起
            speakNote?.takeIf { it.isNotBlank() }?.let {
                Spacer(Modifier.height(4.dp))
                SpeakNoteLine(it, onDismissSpeakNote)
            }

            Spacer(Modifier.height(8.dp))
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Button(
                    onClick = onSpeak,
                    enabled = !summary?.lastBrief.isNullOrBlank() && !speaking,
                ) {
                    when {
                        // Once today has at least one turn, the label changes to the read-it-again
                        // wording.
                        todayTurns > 0 -> Text("再口述一遍")
                        else -> Text("手机播报")
                    }
                }
                // 朗读中显示「停止」
                if (speaking) {
                    // Stop appears only while speaking, when speak is disabled, so only one of the
                    // two can be pressed at a time.
                    TextButton(onClick = onStop) { Text("停止") }
                }
                TextButton(onClick = onRefresh) { Text("刷新") }
            }
            if (running) {
                // 回顾进行中时可停止
                Spacer(Modifier.height(4.dp))
                // Stopping the host review is offered only while the review reports running.
                TextButton(onClick = onStopHost) { Text("停止回顾") }
            }
            Spacer(Modifier.height(4.dp))
            // This hint is shown in every state, after all other content.
            MutedLine("点上面的「开始回顾」开始一场：一轮轮说或打字，和 PC 版一样。")
        }
    }
}

/*
 * Renders a card for starting a review session and holds no state of its own. Everything shown
 * comes from the caller's arguments. `starting` disables the button and swaps its label for a
 * spinner. `ended` mutes the title and relabels the button for a new session. A non-blank `note`
 * appears as a highlighted hint. Taps only call `onStart`, so the caller must update `starting`
 * and `ended` itself.
 */
// The review start card, with its header, hint lines and start button.

@Composable
fun ReviewStartCard(
    starting: Boolean,
    ended: Boolean,
    note: String?,
    onStart: () -> Unit,
) = EchoCard {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        CardHeader(
            title = "开始回顾",
            dotColor = if (ended) EchoPalette.muted else EchoPalette.accent,
            trailing = when {
                // `starting` is checked before `ended`, so when both are true the status shows the
                // preparing text rather than the ended one.
                starting -> "准备中…"
                ended -> "已结束"
                else -> "未开始"
            },
            trailingColor = EchoPalette.purple,
        )
        Spacer(Modifier.height(6.dp))
        MutedLine(
            "和 PC 版一样：点开始 → 一轮轮说或打字 → 结束。" +
                    "录的是这台手机的麦克风，不占电脑那支。",
            maxLines = 3,
        )
        Spacer(Modifier.height(8.dp))
        // Disabling while `starting` is true blocks repeat taps until the caller clears the flag.
        Button(onClick = onStart, enabled = !starting) {
            // 开始回顾按钮内容：忙时显示转圈 + "请求中…"。
            if (starting) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        strokeWidth = 2.dp,
                        color = EchoPalette.background,
                    )
                    Spacer(Modifier.width(6.dp))
                    Text("请求中…", fontSize = 13.sp)
                }
            } else {
                // Only `ended` picks between the two idle labels, so a finished session offers a
                // fresh start instead of the first-time prompt.
                Text(if (ended) "开始新的回顾" else "开始回顾（允许麦克风）")
            }
        }
        // 空白的提示不显示
        note?.takeIf { it.isNotBlank() }?.let {
            Spacer(Modifier.height(6.dp))
            // The note gets more lines and the yellow color, which sets it apart from the fixed
            // hint lines.
            MutedLine(it, color = EchoPalette.yellow, maxLines = 5)
        }
        Spacer(Modifier.height(6.dp))
        MutedLine(
            "退路：不想开一场回顾时，也可以用上面的「车里口述」录一段" +
                "（一次性的，不进这场对话）。",
            maxLines = 4,
        )
    }
}

/*
 * A composable that is private to this file and turns one ReviewMessage into two stacked Text
 * lines.
 */
// Draws a single review message row: the speaker label above the message text, both red when the message failed.
@Composable
private fun ReviewMessageRow(message: ReviewMessage) {
    // Full width with 4dp side padding; Start alignment keeps both lines on the leading edge,
    // which is mirrored in right-to-left layouts.
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(message.speaker, color = if (message.failed) EchoPalette.Red else EchoPalette.Accent, style = MaterialTheme.typography.labelSmall)
        // Color.Unspecified makes Text take its colour from the style or surrounding content
        // colour, so only failed messages get a fixed colour.
        Text(message.text, color = if (message.failed) EchoPalette.Red else Color.Unspecified, style = MaterialTheme.typography.bodySmall)
    }
}

/*
 * Draws the input card for a review round and its pulsing status dot. Typed text, sending and the
 * start, finish and cancel of a recording all go to the caller through callbacks, so the only
 * state held here is the animation. While busy, text entry, send and recording are off, and a
 * status line shows a progress message. While recording, it shows the elapsed time plus explicit
 * finish and cancel buttons.
 */
// Input bar for a review round: text entry with send, a hold-to-record button and status lines.
@Composable
private fun ReviewRoundInputBar(
    input: String,
    onInputChange: (String) -> Unit,
    onSend: () -> Unit,
    busy: Boolean,
    note: String?,
    recording: Boolean,
    recordMs: Long,
    onStartRound: () -> Boolean,
    onFinishRound: () -> Unit,
    onCancelRound: () -> Unit,
) {
    EchoCard {
        Column {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                OutlinedTextField(
                    value = input,
                    onValueChange = onInputChange,
                    modifier = Modifier.weight(1f),
                    enabled = !busy,
                    maxLines = 3,
                    textStyle = MaterialTheme.typography.bodySmall,
                    placeholder = { Text("输入 / 粘贴轻柔审核指令…", style = MaterialTheme.typography.bodySmall) },
                )
                // Send needs a non-busy state and input with at least one non-whitespace
                // character.
                Button(onClick = onSend, enabled = !busy && input.isNotBlank()) { Text("发送") }
            }
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Keying pointerInput on busy restarts the gesture coroutine whenever busy
                // changes. Without the key, the check below would keep reading the busy value
                // captured at first composition.
                Surface(
                    modifier =
                        Modifier.pointerInput(busy) {
                            // Press and hold to record; release finishes, cancellation discards.
                            awaitEachGesture {
                                // Accepting an already-consumed down means the press is always
                                // noticed. The busy check comes after it, so a press made while
                                // busy is simply swallowed.
                                awaitFirstDown(requireUnconsumed = false)
                                if (busy) return@awaitEachGesture
                                // If the caller refuses to start, the release is never awaited, so
                                // neither finish nor cancel fires for that press.
                                if (!onStartRound()) return@awaitEachGesture
                                // waitForUpOrCancellation returns null when the pointer is
                                // consumed or leaves the bounds. Dragging off the button before
                                // release therefore cancels instead of finishing.
                                if (waitForUpOrCancellation() != null) onFinishRound() else onCancelRound()
                            }
                        },
                    shape = CircleShape,
                    color = when {
                        // Busy is checked first, so its muted colour wins even if recording is
                        // still true.
                        busy -> EchoPalette.muted
                        recording -> EchoPalette.red
                        else -> EchoPalette.accent
                    },
                ) {
                    RoundStatusDot(busy = busy, recording = recording)
                }
                if (recording) {
                    // Milliseconds become seconds with one decimal, e.g. 1234 → 1.234 → "1.2".
                    // String.format uses the default locale, so the decimal separator may differ.
                    MutedLine("录音中 ${"%.1f".format(recordMs / 1000.0)} 秒", maxLines = 1)
                    // These buttons call the same callbacks as releasing or cancelling the hold
                    // gesture.
                    TextButton(onClick = onFinishRound) { Text("完成") }
                    TextButton(onClick = onCancelRound) { Text("取消") }
                }
            }
            if (busy) {
                Spacer(Modifier.height(6.dp))
                // While busy, a non-blank note replaces the default progress text.
                MutedLine(
                    if (note.isNullOrBlank()) "ECHO 正在整理这一轮…（通常 2–3 分钟）" else note,
                    color = EchoPalette.purple,
                    maxLines = 3,
                )
            } else if (!note.isNullOrBlank()) {
                // When idle, only a non-blank note is shown; a null or blank note shows nothing.
                Spacer(Modifier.height(6.dp))
                MutedLine(note, color = EchoPalette.yellow, maxLines = 3)
            }
        }
    }
}

@Composable
private fun RoundStatusDot(
    busy: Boolean,
    recording: Boolean,
) {
    // Alpha ramps from 0.35 to 1 over 800 ms and then reverses, so one full pulse takes 1.6 s. The
    // animation runs whenever the dot is composed, but its value is used only while busy or
    // recording.
    val alpha =
        rememberInfiniteTransition(label = "roundDot").animateFloat(
            initialValue = 0.35f,
            targetValue = 1f,
            animationSpec =
                infiniteRepeatable(
                    animation = tween(durationMillis = 800),
                    repeatMode = RepeatMode.Reverse,
                ),
            label = "roundAlpha",
        )
    // The 14 dp padding around the 16 dp dot makes the circular Surface 44 dp across.
    Box(Modifier.padding(14.dp)) {
        Box(
            modifier =
                Modifier
                    .size(16.dp)
                    .clip(CircleShape)
                    .background(Color.White.copy(alpha = if (busy || recording) alpha.value else 1f)),
        )
    }
}

/*
 * Shows a card reporting how many rounds the last session ran and noting those rounds now sit in
 * the day-grouped history below.
 */
// Card that summarises the session that just ended.
@Composable
private fun ReviewLastSessionCard(session: ReviewSession) {
    EchoCard {
        Column {
            // The third argument interpolates session.rounds, so 3 shows as 本场 3 轮.
            CardHeader("刚才那一场", EchoPalette.Muted, "本场 ${session.rounds} 轮")
            Spacer(Modifier.height(6.dp))
            // Allows four lines for the note that the rounds go to the daily history, not the
            // instruction history.
            MutedLine(
                "这几轮已记入回顾历史：在下面的「历史回顾」里按天可见（不再重复进「指令」历史）。",
                maxLines = 4,
            )
        }
    }
}

/*
 * Renders one day's review history in Compose, driven entirely by a ReviewHistoryDetail and
 * caller-supplied callbacks. The caller owns the speaking flag and the transient speak note, and
 * this view only reads them. Composition runs top to bottom with early returns: the header always
 * appears, then either an error line, an empty-day hint, or the scrollable list of turns.
 */
// One day's review history: header with back and speak buttons, error or speak note, then the turns.
@Composable
private fun ReviewDayView(
    detail: ReviewHistoryDetail,
    speaking: Boolean,
    speakNote: String?,
    onSpeak: () -> Unit,
    onSpeakText: (String) -> Unit,
    onDismissSpeakNote: () -> Unit,
    onBack: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "返回")
            }
            // weight(1f) gives the title column all leftover width, which keeps the back and speak
            // buttons pinned to the row's edges.
            Column(modifier = Modifier.weight(1f)) {
                Text(detail.date, style = MaterialTheme.typography.titleMedium)
                MutedLine(reviewDaySubtitle(detail.count, detail.vaultNoteExists))
            }
            // The whole-day speak button is enabled only for a successful load while nothing is
            // speaking, so a second playback request can't start mid-speech.
            IconButton(
                onClick = onSpeak,
                enabled = detail.ok && !speaking,
            ) {
                Icon(
                    Icons.AutoMirrored.Outlined.VolumeUp,
                    contentDescription = "朗读全天回顾",
                )
            }
        }

        // A failed load shows only the error and stops here.
        if (!detail.ok) {
            Spacer(Modifier.height(8.dp))
            // A blank server error falls back to a fixed message, shown in red across at most
            // three lines.
            MutedLine(
                detail.error.ifBlank { "读不到这一天的回顾（服务端没给原因）" },
                color = EchoPalette.red,
                maxLines = 3,
            )
            return@Column
        }

        // A null or blank note composes nothing, not even its spacer.
        speakNote?.takeIf { it.isNotBlank() }?.let { note ->
            Spacer(Modifier.height(6.dp))
            SpeakNoteLine(note, onDismissSpeakNote)
        }
        Spacer(Modifier.height(8.dp))

        if (detail.turns.isEmpty()) {
            MutedLine(
                "这一天没有回顾记录。若是今天：返回后点「开始回顾」开始一场，第一条就会出现在这里。",
            )
            // An empty day never reaches the LazyColumn, so only this hint follows the header.
            return@Column
        }

        LazyColumn(
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Keys combine timestamp, raw log id and the text's hash, so turns sharing ts and
            // rawLogId still get distinct keys when their texts differ. Each turn forwards
            // onSpeakText to speak its own content.
            items(detail.turns, key = { it.at + "|" + it.id + it.text.hashCode() }) { turn ->
                ReviewTurnItem(turn, onSpeakAll = onSpeakText)
            }
        }
    }
}

/*
 * Builds the card shown while a review is in progress from shared card helpers and palette colors.
 * All state arrives as parameters, and the only user action is handed back through onEnd.
 */
// Draws the running-review card: header, progress line, end button and optional notes.
@Composable
private fun ReviewRunningCard(
    session: ReviewSession,
    todayTurns: Int,
    note: String?,
    roundNote: String?,
    roundBusy: Boolean,
    onEnd: () -> Unit,
) {
    EchoCard { Column {
        CardHeader("回顾进行中", dotColor = EchoPalette.purple)
        Spacer(Modifier.height(4.dp))
        // The progress text comes from reviewRunningLine, given today's turn count and the
        // session's rounds, and is clipped to two lines.
        MutedLine(reviewRunningLine(todayTurns, session.rounds), color = EchoPalette.purple, maxLines = 2)
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // End is disabled while roundBusy is true, so a review cannot be ended mid-round, and
            // the hint beside it switches to match.
            Button(onEnd, enabled = !roundBusy) { Text("结束回顾") }
            MutedLine(
                if (roundBusy) "这一轮正在整理…"
                else "说一轮 / 打一句，ECHO 回一轮 —— 和 PC 版一样。",
                maxLines = 2,
            )
        }
        // Null or blank notes are dropped, so the spacer and line appear only when there is
        // visible text; note = "  " shows nothing.
        note.takeIf { !it.isNullOrBlank() }?.let {
            Spacer(Modifier.height(6.dp)); MutedLine(it, color = EchoPalette.yellow, maxLines = 5)
        }
        // The same rule applies to the per-round note, with a smaller gap and at most four lines.
        roundNote.takeIf { !it.isNullOrBlank() }?.let {
            Spacer(Modifier.height(4.dp)); MutedLine(it, color = EchoPalette.yellow, maxLines = 4)
        }
    } }
}

/*
 * The review list's items: each calls the card above that draws it, with the view model's
 * handlers.
 */

/** What a tap on the 今日回顾 tile does: show a note, or open that day. */
sealed interface ReviewTodayTap {
    data class Note(val text: String) : ReviewTodayTap
    data class OpenDay(val date: String) : ReviewTodayTap
}

@Composable
private fun ReviewTabTiles(
    tiles: List<ReviewFeatureTile>,
    vm: MainViewModel,
    onReviewDictate: () -> Unit,
    summary: DailyReviewSummary?,
    onLocalNote: (String?) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(REVIEW_FEATURE_TITLE, color = EchoPalette.muted, style = MaterialTheme.typography.labelMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            tiles.forEach { tile ->
                ReviewFeatureCard(tile, Modifier.weight(1f)) {
                    when (tile.feature) {
                        ReviewFeature.TODAY -> when (val tap = reviewTodayTap(summary?.today.orEmpty(), summary != null, summary?.todayTurns ?: 0)) {
                            is ReviewTodayTap.Note -> onLocalNote(tap.text)
                            is ReviewTodayTap.OpenDay -> { onLocalNote(null); vm.openReviewDay(tap.date) }
                        }
                        ReviewFeature.DICTATE -> onReviewDictate()
                        ReviewFeature.SPEAK -> vm.speakReview()
                    }
                }
            }
        }
    }
}

@Composable
private fun ReviewLocalNoteCard(note: String) = EchoCard { MutedLine(note, color = EchoPalette.yellow) }

@Composable
private fun ReviewStartPrompt(starting: Boolean, ended: Boolean, note: String?, vm: MainViewModel) =
    ReviewStartCard(starting, ended, note, vm::startReviewSession)

@Composable
private fun ReviewSessionEnded(session: ReviewSession?) {
    session?.let { ReviewLastSessionCard(it) }
}

@Composable
private fun ReviewSessionHeader(
    session: ReviewSession?,
    summary: DailyReviewSummary?,
    sessionNote: String?,
    roundNote: String?,
    roundBusy: Boolean,
    vm: MainViewModel,
) {
    session?.let { ReviewRunningCard(it, summary?.todayTurns ?: 0, sessionNote, roundNote, roundBusy, vm::endReviewSession) }
}

@Composable
private fun ReviewMessageItem(message: ReviewMessage) = ReviewMessageRow(message)

@Composable
private fun ReviewTurnInput(
    onStartRecord: () -> Boolean,
    reviewInput: String,
    inputValue: (String) -> Unit,
    vm: MainViewModel,
    roundBusy: Boolean,
    roundNote: String?,
    recording: Boolean,
    recordMs: Long,
) = ReviewRoundInputBar(
    reviewInput, inputValue, { vm.submitReviewText(reviewInput); inputValue("") }, roundBusy, roundNote,
    recording, recordMs, onStartRecord, vm::finishReviewRound, vm::cancelReviewRound,
)

@Composable
private fun ReviewDictationStatus(
    recording: Boolean,
    recordMs: Long,
    submitting: Boolean,
    voiceText: String,
    submittingNote: String?,
    dictateNote: String?,
    vm: MainViewModel,
) = DictationCard(recording, recordMs, submitting, voiceText, submittingNote, dictateNote,
    vm::submitReviewDictation, vm::cancelReviewDictation)

@Composable
private fun ReviewOverview(
    reviewState: DailyReviewState?,
    summary: DailyReviewSummary?,
    reviewNote: String?,
    speakNote: String?,
    speaking: Boolean,
    vm: MainViewModel,
) = ReviewStatusCard(reviewState, summary, reviewNote, speakNote, speaking,
    vm::speakReview, vm::refresh, vm::stopSpeaking, vm::stopHostReview, vm::clearSpeakNote)

@Composable
private fun ReviewHistoryHeader() = Text(REVIEW_HISTORY_TITLE, style = MaterialTheme.typography.titleSmall)

@Composable
private fun ReviewDaysNote(note: String) = MutedLine(note, color = EchoPalette.yellow)

@Composable
private fun ReviewDaysEmpty() = MutedLine(REVIEW_HISTORY_EMPTY)

@Composable
private fun ReviewDayItem(day: ReviewDay, vm: MainViewModel) =
    EchoCard(Modifier.clickable { vm.openReviewDay(day.date) }) {
        Column {
            CardHeader(day.date, EchoPalette.accent, "${day.turns} 轮")
            day.brief?.takeIf { it.isNotBlank() }?.let { MutedLine(it, maxLines = 2) }
        }
    }

@Composable
private fun ReviewTurnItem(turn: ReviewTurn, onSpeakAll: (String) -> Unit) = ReviewTurnContent(turn, onSpeakAll)()
