/*
 * Writes a note onto a reading entry on the IO dispatcher, then reloads the shared book, group,
 * entry and day state through refresh.
 */
package com.calrelix.reader

import androidx.compose.runtime.MutableState
import com.calrelix.reader.data.Book
import com.calrelix.reader.data.BookGroup
import com.calrelix.reader.data.LibraryStore
import com.calrelix.reader.data.ReadingDay
import com.calrelix.reader.data.ReadingEntry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

internal suspend fun saveReadingNote(
    store: LibraryStore,
    entry: ReadingEntry,
    note: String,
    positionMutex: Mutex,
    groups: MutableState<List<BookGroup>>,
    sessionPositions: MutableMap<String, Triple<Int, Int, Float>>,
    books: MutableState<List<Book>>,
    entries: MutableState<List<ReadingEntry>>,
    readingDays: MutableState<List<ReadingDay>>,
) {
    // withContext suspends until the write finishes, so refresh never reads data from before the
    // update.
    withContext(Dispatchers.IO) {
        store.updateEntry(entry.id, note)
    }
    // If updateEntry throws, the exception propagates and this refresh is skipped.
    refresh(
        positionMutex,
        store,
        groups,
        sessionPositions,
        books,
        entries,
        readingDays,
    )
}
