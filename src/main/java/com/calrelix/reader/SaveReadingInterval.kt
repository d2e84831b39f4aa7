package com.calrelix.reader

import com.calrelix.reader.data.LibraryStore
import com.calrelix.reader.data.ReadingTimeSlice

/**
 * Only startMillis and endMillis of the interval are passed to the store.
 */
internal fun saveReadingInterval(
    store: LibraryStore,
    id: String,
    interval: ReadingTimeSlice,
): Boolean {
    // A failed write is reported as false instead of being thrown.
    return runCatching { store.recordReadingInterval(id, interval.startMillis, interval.endMillis) }
        .isSuccess
}
