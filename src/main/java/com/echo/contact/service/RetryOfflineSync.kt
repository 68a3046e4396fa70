package com.echo.contact.service

/** Runs a finalizing offline sync for [service]; manual unless [auto]. */
internal suspend fun retryOfflineSync(service: MeetingMicService, auto: Boolean): RetryOutcome =
    MeetingMicService.runOfflineSync(service, manual = !auto, scope = SyncScope.FINALIZE)
