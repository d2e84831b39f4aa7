/*
 * Stores a new reading entry for a book off the main thread, then calls refresh with the shared
 * state holders. Finally it shows a confirmation message chosen by the entry kind. The three steps
 * run strictly in that order within one invoke.
 */
package com.calrelix.reader

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.calrelix.reader.data.Book
import com.calrelix.reader.data.BookGroup
import com.calrelix.reader.data.LibraryStore
import com.calrelix.reader.data.ReadingDay
import com.calrelix.reader.data.ReadingEntry
import com.calrelix.reader.ui.NewEntry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

class SaveEntryAction(
    private val snackbar: SnackbarHostState,
    private val value: NewEntry,
    private val store: LibraryStore,
    private val book: Book,
    private val note: String,
    private val positionMutex: Mutex,
    private val groupsState: MutableState<List<BookGroup>>,
    private val sessionPositions: MutableMap<String, Triple<Int, Int, Float>>,
    private val booksState: MutableState<List<Book>>,
    private val entriesState: MutableState<List<ReadingEntry>>,
    private val readingDaysState: MutableState<List<ReadingDay>>
) {
    suspend operator fun invoke() {
        // The fields come from value, but the note text comes from the separate note parameter and
        // not from value.
        withContext(Dispatchers.IO) {
            store.addEntry(
                book.id,
                value.kind,
                value.chapter,
                value.offset,
                value.end,
                value.quote,
                note
            )
        }
        // This runs only after addEntry has returned; an exception there skips both refresh and
        // the snackbar.
        refresh(
            positionMutex,
            store,
            groupsState,
            sessionPositions,
            booksState,
            entriesState,
            readingDaysState
        )
        // For example, kind "bookmark" gives the bookmark text, and "comment" or any unmatched
        // kind gives the note text. showSnackbar suspends until the message is dismissed, so
        // invoke returns only then.
        snackbar.showSnackbar(
            when (value.kind) {
                "highlight" -> "Metin vurgulandı."
                "character" -> "Karakter kaydedildi."
                "bookmark" -> "Yer imi eklendi."
                else -> "Not kaydedildi."
            }
        )
    }
}
