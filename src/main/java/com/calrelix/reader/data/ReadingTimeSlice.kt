package com.calrelix.reader.data

/** Tamamlanmış içerik okuma dilimi. */
data class ReadingTimeSlice(val startMillis: Long, val endMillis: Long)
