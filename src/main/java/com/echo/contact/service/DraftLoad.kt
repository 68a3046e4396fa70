/*
 * Either a cleanly loaded draft or a recovered one with a note.
 */
package com.echo.contact.service

/** Draft load outcome. */
sealed interface DraftLoad {
    data class Ok(val draft: MeetingDraft) : DraftLoad
    data class Recovered(val draft: MeetingDraft, val note: String) : DraftLoad
}
