/*
 * Wraps each Compose State or MutableState holder of the review tab in a one-line function that
 * returns, or for the two mutable holders sets, its current value, so callers go through these
 * functions instead of touching value directly.
 */
package com.echo.contact.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.echo.contact.data.dto.DailyReviewState
import com.echo.contact.data.dto.DailyReviewSummary
import com.echo.contact.data.dto.ReviewDay
import com.echo.contact.data.dto.ReviewHistoryDetail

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
