package com.echo.contact.service

/** What went wrong for a clean failure. */
enum class SyncFailure { UNREACHABLE, REJECTED, SERVER_BUSY, SERVER_ERROR }
