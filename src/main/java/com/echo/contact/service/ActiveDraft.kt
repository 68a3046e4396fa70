/*
 * Holds the one process-wide current draft; volatile, so writes are seen across threads.
 */
package com.echo.contact.service

object ActiveDraft {
    @Volatile var current: MeetingDraft? = null
        private set

    fun set(draft: MeetingDraft?) {
        current = draft
    }

    fun clear() {
        current = null
    }
}
