/*
 * Models the outcomes of one sync. SyncForeground.finish posts nothing for Quiet or Nothing, and
 * flags every other posted end except Done as not done.
 */
package com.echo.contact.service

/** How one sync ended — drives the finish notification (and whether [SyncForeground.finish] posts). */
sealed interface SyncEnd {
    /**
     * Only this end is posted with the not-done flag false.
     */
    data class Done(val segments: Int, val drafts: Int, val transcribing: Boolean) : SyncEnd
    data class Quiet(val reason: String) : SyncEnd      // no notification
    data class Failed(val reason: String) : SyncEnd     // notify, flagged as not done
    data class Nothing(val reason: String) : SyncEnd    // nothing to do — no notification
    data class Cancelled(val reason: String) : SyncEnd  // notify, flagged as not done
}
