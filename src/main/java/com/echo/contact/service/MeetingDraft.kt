/*
 * Holds one meeting session as an immutable value, deriving its recording state and its confirmed
 * and pending segment counts from its fields.
 */
package com.echo.contact.service

data class MeetingDraft(
    val clientId: String,
    val startedAt: String,
    val source: String = "phone",
    val endedAt: String = "",
    val durationSeconds: Double = 0.0,
    val serverMeetingId: Int = 0,
    val pauses: List<DraftPause> = emptyList(),
    val segments: List<DraftSegment> = emptyList(),
    val acknowledgedSegments: Int = 0,   // сегменты с seq не больше этого числа считаются подтверждёнными
    val uploaded: Boolean = false,
    val endedAtInferred: Boolean = false,
    val pauseNote: String = "",
) {
    /**
     * A blank endedAt, which is the default, means the session is still recording.
     */
    val recording: Boolean get() = endedAt.isBlank()

    /**
     * Counts compare seq values, not list positions: with acknowledgedSegments 3 and seqs 1, 2, 4,
     * 5, two segments are pending and the other two are confirmed.
     */
    val pendingSegments: Int get() = segments.count { it.seq > acknowledgedSegments }

    val confirmedSegments: Int get() = segments.count { it.seq <= acknowledgedSegments }

    /**
     * Сессия считается повреждённой, если хотя бы у одного сегмента
     * неположительный номер или пустое имя файла.
     */
    fun looksDamaged(): Boolean = segments.any { it.seq <= 0 || it.file.isBlank() }

    /** Not yet finalized on the server while it has audio, even when every segment is confirmed. */
    fun needsSync(): Boolean = !uploaded && segments.isNotEmpty()
}
