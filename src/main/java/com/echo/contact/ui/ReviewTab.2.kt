/*
 * Renders the review tab as one scrolling column driven by the state flows that MainViewModel
 * exposes. When a day is open, the day view replaces the whole tab. Otherwise the column shows the
 * feature tiles, then either the start prompt or the live multi-turn session with its messages and
 * input, then dictation status, the overview card and the day history. Microphone permission is
 * checked when the user taps, and a launcher asks for it only if it is missing. The ad-hoc note
 * and the typed turn text are local remembered state and are not passed back to the view model.
 */
package com.echo.contact.ui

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
            day = reviewDay!!,
            speaking = speaking,
            speakNote = speakNote,
            onPlay = { vm.speakReviewDay(reviewDay!!.date) },
            onSpeak = { vm.speak(it) },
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
        canRun = canRun,
        hasBrief = hasBrief,
        todayTurns = summary?.todayTurns ?: 0,
        hasSummary = !summary?.lastBrief.isNullOrBlank(),
        hasVoice = speaking,
        todayFailed = summary?.todayFailed ?: 0,
        hasRealtime = summary != null,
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
        item { ChapterRhythmStrip() }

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
