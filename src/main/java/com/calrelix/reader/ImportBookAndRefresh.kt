/*
 * Imports a book from a content Uri on the IO dispatcher, reloads the library lists through
 * refresh, then reports the new title in a snackbar. The importing flag is lowered in finally, so
 * a failed or cancelled import still clears it. If importBook throws, refresh and the snackbar are
 * both skipped.
 */
package com.calrelix.reader

import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.calrelix.reader.data.Book
import com.calrelix.reader.data.BookGroup
import com.calrelix.reader.data.LibraryStore
import com.calrelix.reader.data.ReadingDay
import com.calrelix.reader.data.ReadingEntry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/** Imports the book and refreshes the library, all under [importing]. */
internal suspend fun importBookAndRefresh(
    snackbar: SnackbarHostState,
    importing: MutableState<Boolean>,
    store: LibraryStore,
    uri: Uri,
    positionMutex: Mutex,
    groups: MutableState<List<BookGroup>>,
    sessionPositions: MutableMap<String, Triple<Int, Int, Float>>,
    books: MutableState<List<Book>>,
    entries: MutableState<List<ReadingEntry>>,
    readingDays: MutableState<List<ReadingDay>>,
) {
    importing.value = true
    try {
        val imported = withContext(Dispatchers.IO) { store.importBook(uri) }
        // Runs only after importBook returns, so the reloaded lists include the new book.
        refresh(positionMutex, store, groups, sessionPositions, books, entries, readingDays)
        // showSnackbar suspends until the message is dismissed, so importing stays true while it
        // is shown.
        snackbar.showSnackbar("“${imported.title}” kitaplığına eklendi.")
    } finally {
        importing.value = false
    }
}
