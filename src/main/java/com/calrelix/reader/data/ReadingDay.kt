/*
 * Holds a date string with the number of seconds read on it.
 */
package com.calrelix.reader.data

data class ReadingDay(val date: String, val seconds: Long)
