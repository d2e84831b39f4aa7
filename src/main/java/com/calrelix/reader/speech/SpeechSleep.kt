/*
 * Holds a sleep-timer deadline in milliseconds, zero meaning off; callers supply the current time.
 */
package com.calrelix.reader.speech

class SpeechSleep {
    private var deadline = 0L

    fun set(minutes: Int, now: Long) {
        deadline = if (minutes in setOf(15, 30, 60)) now + minutes * 60_000L else 0L
    }

    fun expired(now: Long): Boolean = deadline != 0L && now >= deadline

    fun remaining(now: Long): Int {
        if (deadline == 0L) return 0
        // Adding 999 rounds up, so 1500 ms left reports 2 seconds.
        val ms = (deadline - now + 999).coerceAtLeast(0)
        return (ms / 1000L).toInt()
    }
}
