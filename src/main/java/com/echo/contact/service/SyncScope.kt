package com.echo.contact.service

/**
 * 一次补传会话的范围：
 *   - [INCREMENTAL] 增量补传。
 *   - [FINALIZE] 收口补传。
 */
enum class SyncScope { INCREMENTAL, FINALIZE }
