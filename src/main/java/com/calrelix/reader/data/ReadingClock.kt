/*
 * Turns monotonic elapsed time into wall-clock reading slices of whole seconds. Each update first
 * emits the slice finished since the last mark, then starts or stops tracking, so the first
 * enabled call only records the start.
 */
package com.calrelix.reader.data

import kotlin.math.min

/**
 * Monotonik saati duvar saatiyle eşleyen küçük durum makinesi. Yalnızca tam
 * saniyelik dilimler üretir; cutoffWall verilirse dilim o ana kadar kırpılır.
 */
class ReadingClock {
    private var elapsedStart: Long? = null
    private var wallStart = 0L

    fun update(elapsed: Long, wall: Long, enabled: Boolean, cutoffWall: Long? = null): ReadingTimeSlice? {
        var slice: ReadingTimeSlice? = null
        elapsedStart?.let { start ->
            val monotonic = (elapsed - start).coerceAtLeast(0L)
            val allowed = cutoffWall?.let { min(monotonic, (it - wallStart).coerceAtLeast(0L)) } ?: monotonic
            // Any sub-second remainder stays pending. For example, 2,700 ms allowed gives a 2,000
            // ms slice and carries 700 ms to the next call.
            val whole = allowed / 1_000L * 1_000L
            if (whole > 0L) {
                slice = ReadingTimeSlice(wallStart, wallStart + whole)
                wallStart += whole
                elapsedStart = start + whole
            }
        }
        if (!enabled) elapsedStart = null else if (elapsedStart == null) {
            elapsedStart = elapsed
            wallStart = wall
        }
        return slice
    }
}
