/*
 * Checks that ReadingClock turns elapsed time into whole-second wall-clock slices, and that
 * ReadingPaceTracker keeps its stats when given implausible input or backward moves.
 */
package com.calrelix.reader.reading

import com.calrelix.reader.data.ReadingClock
import com.calrelix.reader.data.ReadingTimeSlice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ReadingClockAndPaceTest {
    @Test
    fun clockGivesWholeSecondsAndDropsTheFractionWhenDisabled() {
        val clock = ReadingClock()
        assertNull(clock.update(elapsed = 1_000, wall = 50_000, enabled = true))
        // Trace: the first call only anchors elapsed 1 000 to wall 50 000; here 2 750 ms have
        // passed, giving two whole seconds and carrying 750 ms over.
        assertEquals(ReadingTimeSlice(50_000, 52_000), clock.update(3_750, 0, true))
        // 750 + 1 150 = 1 900 ms gives one second, and because the clock is disabled the leftover
        // 900 ms is dropped.
        assertEquals(ReadingTimeSlice(52_000, 53_000), clock.update(4_900, 0, false))
        assertNull(clock.update(20_000, 90_000, false))
        assertNull(clock.update(20_000, 90_000, true))
        assertEquals(ReadingTimeSlice(90_000, 91_000), clock.update(21_500, 0, true, cutoffWall = 91_200))
    }

    @Test
    fun trackerRefusesImplausibleStatsAndBackwardMoves() {
        // Implausible starting stats are replaced by the defaults.
        assertEquals(ReadingPaceStats(), ReadingPaceTracker(ReadingPaceStats(10_000, 1_000)).stats)
        val kept = ReadingPaceStats(300, 60_000)
        val tracker = ReadingPaceTracker(kept)
        assertEquals(kept, tracker.stats)
        val text = "a".repeat(500)
        tracker.start(0, 200, text, 0)
        // Moving from 200 back to 100 is a backward move and yields nothing.
        assertNull(tracker.commitForward(0, 100, text, 20_000))
        assertNull(tracker.commitForward(1, 300, text, 40_000))
        assertEquals(kept, tracker.stats)
    }
}
