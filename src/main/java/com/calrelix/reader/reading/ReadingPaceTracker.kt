/*
 * Turns pairs of forward reading positions into running totals of words read and active reading
 * time. start anchors a position and raises the furthest offset seen in its chapter. commitForward
 * re-anchors at the new position and adds a sample only for forward progress past earlier reading
 * in the same chapter text, within the interval and pace limits. reset drops the anchor, so the
 * next commit returns null.
 */
package com.calrelix.reader.reading

internal class ReadingPaceTracker(
    initialStats: ReadingPaceStats = ReadingPaceStats(),
) {
    private data class Anchor(
        val chapter: Int,
        val offset: Int,
        val text: String,
        val time: Long,
    )

    private var anchor: Anchor? = null
    private val furthest = mutableMapOf<Int, Int>()

    var stats: ReadingPaceStats = if (valid(initialStats)) initialStats else ReadingPaceStats()
        private set

    fun start(chapter: Int, offset: Int, text: String, now: Long) {
        val position = offset.coerceIn(0, text.length)
        furthest[chapter] = maxOf(furthest[chapter] ?: 0, position)
        anchor = Anchor(chapter, position, text, now)
    }

    fun reset() {
        anchor = null
    }

    fun commitForward(
        chapter: Int,
        offset: Int,
        text: String,
        now: Long,
    ): ReadingPaceStats? {
        val previous = anchor
        val position = offset.coerceIn(0, text.length)
        // Read before start raises the furthest offset, so it still reflects reading before this
        // commit.
        val previouslyRead = furthest[chapter] ?: 0

        start(chapter, position, text, now)
        val sample = previous ?: return null
        if (sample.chapter != chapter || sample.text != text) return null
        if (sample.offset < previouslyRead || position <= sample.offset) return null
        if (now < sample.time) return null
        val elapsed = now - sample.time
        if (elapsed < MIN_PROGRESS_INTERVAL || elapsed > MAX_PROGRESS_INTERVAL) return null

        val words = countReadingWords(text.substring(sample.offset, position))
        if (words < MIN_SAMPLE_WORDS) return null
        // For example, 100 words over 20,000 ms gives 100 × 60,000 / 20,000 = 300 words per
        // minute, which is accepted.
        val pace = words * 60_000.0 / elapsed
        if (pace !in MIN_WORDS_PER_MINUTE..MAX_WORDS_PER_MINUTE) return null
        // Skips a sample that would overflow either running total.
        if (
            stats.words > Long.MAX_VALUE - words ||
            stats.activeMillis > Long.MAX_VALUE - elapsed
        ) return null

        stats = ReadingPaceStats(stats.words + words, stats.activeMillis + elapsed)
        return stats
    }

    internal companion object {
        const val MIN_SAMPLE_WORDS = 20L
        const val MIN_PROGRESS_INTERVAL = 8_000L
        const val MAX_PROGRESS_INTERVAL = 180_000L
        const val MIN_WORDS_PER_MINUTE = 40.0
        const val MAX_WORDS_PER_MINUTE = 600.0
    }
}
