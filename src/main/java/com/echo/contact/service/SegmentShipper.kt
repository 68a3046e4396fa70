/*
 * One suspending call per segment, reporting success or failure through SegmentShipOutcome.
 */
package com.echo.contact.service

/** Ships exactly one segment and reports the outcome. */
interface SegmentShipper {
    suspend fun ship(seg: DraftSegment): SegmentShipOutcome
}
