/*
 * Stops speech playback when it is tied to the book being deleted or to no book, then deletes that
 * book on the IO dispatcher and calls refresh with the shared mutex and state holders. The stop
 * comes first, so it is requested before the store changes.
 */
package com.calrelix.reader

import android.content.Context
import androidx.compose.runtime.MutableState
import com.calrelix.reader.data.Book
import com.calrelix.reader.data.BookGroup
import com.calrelix.reader.data.LibraryStore
import com.calrelix.reader.data.ReadingDay
import com.calrelix.reader.data.ReadingEntry
import com.calrelix.reader.speech.SpeechPlayback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

internal suspend fun stopSpeechAndDeleteBook(
    target: Book,
    context: Context,
    store: LibraryStore,
    positionMutex: Mutex,
    groups: MutableState<List<BookGroup>>,
    sessionPositions: MutableMap<String, Triple<Int, Int, Float>>,
    books: MutableState<List<Book>>,
    entries: MutableState<List<ReadingEntry>>,
    readingDays: MutableState<List<ReadingDay>>,
) {
    // Playback is left running only when it belongs to a different book.
    val speechSnapshot = SpeechPlayback.state.value
    // The state is read once into a snapshot, so both checks compare one bookId. Example: deleting
    // book "a" stops playback whose id is "a" or null, but not "b".
    if (speechSnapshot.bookId == target.id || speechSnapshot.bookId == null) {
        SpeechPlayback.stopAndAwait(context)
    }
    // If deleteBook throws, refresh below is skipped, while any playback stopped above stays
    // stopped.
    withContext(Dispatchers.IO) {
        store.deleteBook(target)
    }
    refresh(positionMutex, store, groups, sessionPositions, books, entries, readingDays)
}
