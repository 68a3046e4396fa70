/*
 * Checks PeakHold: 0.9 falls at 0.3 per second after its 800 ms hold and is gone by 4 s, and a
 * later 0.5 is then held.
 */
package com.echo.contact.ui

import org.junit.Assert.assertEquals
import org.junit.Test

class PeakHoldTest {
    @Test
    fun aQuieterPeakAfterTheLoudOneFellIsHeldInItsTurn() {
        val hold = PeakHold(holdMs = 800, fallPerSecond = 0.3f)
        hold.update(0.9f, 0)
        hold.update(0f, 4_000)
        hold.update(0.5f, 5_000)
        assertEquals(0.5f, hold.update(0f, 5_500), 0.001f)
    }
}
