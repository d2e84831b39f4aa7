/*
 * Loads the library from LibraryStore into the Compose state lists and provides the small actions
 * that the root screen and the library share. refresh reads every list under positionMutex on the
 * IO dispatcher, then overlays sessionPositions, so callers such as bookUpdateAction write to the
 * store first and refresh after. calrelixAppWork is the common launcher: the actions it runs set
 * Compose state, so it starts them on the main dispatcher and turns failures into snackbar
 * messages. openDocument only resets and selects; BookReader does the loading once selectedId
 * changes.
 */
package com.calrelix.reader

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.calrelix.reader.data.Book
import com.calrelix.reader.data.BookGroup
import com.calrelix.reader.data.EpubDocument
import com.calrelix.reader.data.LibraryStore
import com.calrelix.reader.data.ReadingDay
import com.calrelix.reader.data.ReadingEntry
import com.calrelix.reader.data.ReadingGoalSettings
import com.calrelix.reader.speech.SpeechState
import com.calrelix.reader.ui.BookAppearance
import com.calrelix.reader.ui.ReaderLocation
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Reloads books, entries, groups and reading days from the store. A position that the reader has
 * reported but not yet written (sessionPositions) wins over the stored one.
 */
suspend fun refresh(
    positionMutex: Mutex,
    store: LibraryStore,
    groups: MutableState<List<BookGroup>>,
    sessionPositions: Map<String, Triple<Int, Int, Float>>,
    books: MutableState<List<Book>>,
    entries: MutableState<List<ReadingEntry>>,
    readingDays: MutableState<List<ReadingDay>>,
) {
    // Waiting for the mutex lets a position save that is under way land first.
    val stored = positionMutex.withLock {
        // All four reads share one IO hop inside the lock, so no other holder of positionMutex can
        // write between them and the lists stay consistent with each other.
        withContext(Dispatchers.IO) { StoredLibrary(store.books(), store.entries(), store.bookGroups(), store.readingDays()) }
    }
    // Example: the store still has chapter 2 for a book while sessionPositions holds (5, 120,
    // 0.4f) for its id; the list then shows chapter 5, offset 120 and progress 0.4. Books without
    // an entry keep their stored values.
    books.value = stored.books.map { book ->
        sessionPositions[book.id]?.let { (chapter, offset, progress) -> book.copy(chapter = chapter, offset = offset, progress = progress) } ?: book
    }
    entries.value = stored.entries
    groups.value = stored.groups
    readingDays.value = stored.days
}

/**
 * Carries the four lists out of the locked IO block, so the state is assigned after the lock is
 * released, back on the caller's dispatcher.
 */
private class StoredLibrary(val books: List<Book>, val entries: List<ReadingEntry>, val groups: List<BookGroup>, val days: List<ReadingDay>)

/**
 * Runs [action] on [scope], on the main thread whatever dispatcher the scope brings, as the action
 * sets Compose state after its IO work; a failure shows its message in the snackbar.
 */
fun calrelixAppWork(scope: CoroutineScope, snackbar: SnackbarHostState, action: suspend () -> Unit) {
    /**
     * Main.immediate runs the action at once, without a re-dispatch, when the caller is already on
     * the main thread.
     */
    scope.launch(Dispatchers.Main.immediate) {
        try {
            action()
        } catch (cancelled: CancellationException) {
            // Cancellation is passed on, so a cancelled scope never shows up as a snackbar error.
            throw cancelled
        } catch (failure: Exception) {
            // A failure without a message gets the fixed fallback text.
            snackbar.showSnackbar(failure.localizedMessage ?: "İşlem tamamlanamadı.")
        }
    }
}

/**
 * Selects [book] for the reader, to open at [location] or at its saved place. The reader's loading
 * effect (BookReader) fills document, pdfCount and bookAppearance, then sets loadedId.
 */
fun openDocument(
    context: Context,
    activeGroupId: MutableState<String?>,
    jump: MutableState<ReaderLocation?>,
    selectedId: MutableState<String?>,
    loadedId: MutableState<String?>,
    document: MutableState<EpubDocument?>,
    pdfCount: MutableIntState,
    loading: MutableState<Boolean>,
    bookAppearance: MutableState<BookAppearance?>,
    book: Book,
    location: ReaderLocation? = null,
) {
    // Set before the early return: when this book is already selected and loaded, only the jump
    // changes, and ReaderScreen's jump effect moves the open reader there.
    jump.value = location
    if (selectedId.value == book.id && loadedId.value == book.id) return
    // Clearing loadedId switches BookReader to its loading column and keeps its load effect from
    // treating the old book as loaded; the other resets keep nothing of the previous book visible
    // in the new one.
    loadedId.value = null
    document.value = null
    pdfCount.intValue = 0
    bookAppearance.value = null
    loading.value = true
    selectedId.value = book.id
}

/** The library's favourite toggle. */
fun bookUpdateAction(
    store: LibraryStore,
    book: Book,
    positionMutex: Mutex,
    groups: MutableState<List<BookGroup>>,
    sessionPositions: Map<String, Triple<Int, Int, Float>>,
    books: MutableState<List<Book>>,
    entries: MutableState<List<ReadingEntry>>,
    readingDays: MutableState<List<ReadingDay>>,
): suspend () -> Unit = {
    withContext(Dispatchers.IO) { store.toggleFavorite(book.id) }
    refresh(positionMutex, store, groups, sessionPositions, books, entries, readingDays)
}

/** The library's extra content: read-aloud mini player, reading goal and the group shelf. */
fun readingSummaryContent(
    speechState: State<SpeechState>,
    activeGroupId: MutableState<String?>,
    context: Context,
    selectedId: MutableState<String?>,
    phone: Boolean,
    selectedGroupId: MutableState<String?>,
    editingGroupId: MutableState<String?>,
    groupEditorOpen: MutableState<Boolean>,
    books: MutableState<List<Book>>,
    jump: MutableState<ReaderLocation?>,
    loadedId: MutableState<String?>,
    document: MutableState<EpubDocument?>,
    pdfCount: MutableIntState,
    loading: MutableState<Boolean>,
    bookAppearance: MutableState<BookAppearance?>,
    readingDays: MutableState<List<ReadingDay>>,
    goal: MutableState<ReadingGoalSettings>,
    goalOpen: MutableState<Boolean>,
    groups: MutableState<List<BookGroup>>,
    groupError: MutableState<String?>,
): (@Composable () -> Unit) = {
    HomeColumnContent(phone, books.value, groups.value, readingDays.value, goal.value, speechState.value, groupError, selectedGroupId, goalOpen, editingGroupId, groupEditorOpen) {
        // it is the book picked in the home column; with no location given it opens at its saved
        // place.
        openDocument(context, activeGroupId, jump, selectedId, loadedId, document, pdfCount, loading, bookAppearance, it)
    }
}
