/*
 * Pairs an id and a date string with a count of seconds.
 */
package com.calrelix.reader.data

data class ReadingInterval(
    val id: String, val date: String, val seconds: Long
)
