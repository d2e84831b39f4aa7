/*
 * Deletes one book from the store on the IO dispatcher, then passes the position mutex, the
 * session position map and the Compose state holders for groups, books, entries and reading days
 * to refresh, strictly in that order.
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

internal suspend fun deleteBookAndRefresh(
    store: LibraryStore,
    target: Book,
    positionMutex: Mutex,
    groups: MutableState<List<BookGroup>>,
    sessionPositions: MutableMap<String, Triple<Int, Int, Float>>,
    books: MutableState<List<Book>>,
    entries: MutableState<List<ReadingEntry>>,
    readingDays: MutableState<List<ReadingDay>>,
) {
    // withContext suspends until deleteBook returns, so refresh never starts before the deletion
    // finishes; if deleteBook throws, the exception propagates out and refresh is skipped.
    withContext(Dispatchers.IO) {
        store.deleteBook(target)
    }
    refresh(positionMutex, store, groups, sessionPositions, books, entries, readingDays)
}
