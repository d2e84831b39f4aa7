/*
 * Accumulated reading measurement: words read and active milliseconds; both zero means none
 * recorded.
 */
package com.calrelix.reader.reading

data class ReadingPaceStats(
    val words: Long = 0,
    val activeMillis: Long = 0,
)
