/*
 * Counts deleted files and bytes; nothingDeleted checks files only.
 */
package com.echo.contact.service

/** 删除结果 */
data class PurgeOutcome(val files: Int, val bytes: Long) {
    val nothingDeleted: Boolean get() = files == 0
}
