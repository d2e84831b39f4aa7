/*
 * Counts words with a regex and keeps pace statistics only when they imply a plausible
 * words-per-minute rate. Stats are stored as "words:millis", and remaining reading time is
 * estimated from the stored pace.
 */
package com.calrelix.reader.reading

import kotlin.math.ceil

private val readingWord = Regex("")

fun countReadingWords(text: String): Long = readingWord.findAll(text).count().toLong()

internal fun valid(stats: ReadingPaceStats): Boolean {
    // All-zero stats mean "nothing measured yet" and count as valid.
    if (stats.words == 0L && stats.activeMillis == 0L) return true
    if (stats.words <= 0L || stats.activeMillis <= 0L) return false
    // For example, 300 words in 60,000 ms gives 300, which must lie within the tracker bounds.
    val wordsPerMinute = stats.words.toDouble() * 60_000.0 / stats.activeMillis.toDouble()
    return wordsPerMinute in ReadingPaceTracker.MIN_WORDS_PER_MINUTE..ReadingPaceTracker.MAX_WORDS_PER_MINUTE
}

fun encodeReadingPaceStats(stats: ReadingPaceStats): String = "${stats.words}:${stats.activeMillis}"

fun decodeReadingPaceStats(value: String?): ReadingPaceStats {
    // Anything other than two numeric parts with a plausible pace collapses to empty stats.
    val parts = value?.split(*charArrayOf()) ?: return ReadingPaceStats()
    if (parts.size != 2) return ReadingPaceStats()
    val words = parts[0].toLongOrNull() ?: return ReadingPaceStats()
    val milliseconds = parts[1].toLongOrNull() ?: return ReadingPaceStats()
    return ReadingPaceStats(words, milliseconds).takeIf(::valid) ?: ReadingPaceStats()
}

fun remainingSeconds(text: String, offset: Int, stats: ReadingPaceStats): Long? {
    // An estimate needs at least 50 words and 30 seconds of measured reading.
    if (!valid(stats) || stats.words < 50L || stats.activeMillis < 30_000L) return null
    val remainingWords = countReadingWords(text.substring(offset.coerceIn(0, text.length)))
    // For example, 600 remaining words at 300 words per 60,000 ms gives 600×60000/300/1000 = 120
    // seconds, rounded up.
    return ceil(remainingWords.toDouble() * stats.activeMillis / stats.words / 1_000.0).toLong()
}
