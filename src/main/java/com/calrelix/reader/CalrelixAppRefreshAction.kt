package com.calrelix.reader

import androidx.compose.runtime.MutableState
import com.calrelix.reader.data.Book
import com.calrelix.reader.data.BookGroup
import com.calrelix.reader.data.LibraryStore
import com.calrelix.reader.data.ReadingDay
import com.calrelix.reader.data.ReadingEntry
import kotlinx.coroutines.sync.Mutex

private suspend fun calrelixAppRefreshAction(
    positionMutex: Mutex,
    store: LibraryStore,
    groups: MutableState<List<BookGroup>>,
    sessionPositions: Map<String, Triple<Int, Int, Float>>,
    books: MutableState<List<Book>>,
    entries: MutableState<List<ReadingEntry>>,
    readingDays: MutableState<List<ReadingDay>>
) {
    // Suspends until calrelixAppRefresh returns. The mutex, session positions and every state holder
    // are passed through unchanged, so the refresh writes into the caller's states.
    refresh(
        positionMutex = positionMutex,
        store = store,
        groups = groups,
        sessionPositions = sessionPositions,
        books = books,
        entries = entries,
        readingDays = readingDays
    )
}
