/*
 * Deletes one reading entry from the store off the main thread, then passes the position mutex,
 * the store, the session position map and the UI state holders to refresh. The deletion always
 * completes before refresh is called.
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

class DeleteEntryAction(
    private val store: LibraryStore,
    private val entry: ReadingEntry,
    private val positionMutex: Mutex,
    private val groupsState: MutableState<List<BookGroup>>,
    private val sessionPositions: MutableMap<String, Triple<Int, Int, Float>>,
    private val booksState: MutableState<List<Book>>,
    private val entriesState: MutableState<List<ReadingEntry>>,
    private val readingDaysState: MutableState<List<ReadingDay>>
) {
    suspend operator fun invoke() {
        // withContext suspends until removeEntry returns. If it throws, refresh is skipped and the
        // exception reaches the caller.
        withContext(Dispatchers.IO) { store.removeEntry(entry.id) }
        refresh(
            positionMutex,
            store,
            groupsState,
            sessionPositions,
            booksState,
            entriesState,
            readingDaysState
        )
    }
}
