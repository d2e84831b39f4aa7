package com.calrelix.reader

import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import com.calrelix.reader.data.Book
import com.calrelix.reader.data.BookGroup
import com.calrelix.reader.data.LibraryStore
import com.calrelix.reader.data.ReadingClock
import com.calrelix.reader.data.ReadingDay
import com.calrelix.reader.data.ReadingEntry
import com.calrelix.reader.speech.SpeechState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/** Reading time counts while the reader is in the foreground or the book is being read aloud. */
fun active(activity: ComponentActivity, currentSpeech: State<SpeechState>): Boolean =
    activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) || currentSpeech.value.isPlaying

/**
 * Records the whole seconds that [clock] has counted for book [id]. [active] says whether the
 * clock goes on counting from now; false stops it and drops the fraction of a second, and then the
 * library is reloaded so its totals and reading days show the time (a tick while reading reloads
 * nothing). [scope] must outlive the reader, since the flush on leaving it runs after.
 */
fun flushReadingSession(
    id: String,
    clock: ReadingClock,
    scope: CoroutineScope,
    currentSpeech: State<SpeechState>,
    store: LibraryStore,
    selectedId: MutableState<String?>,
    positionMutex: Mutex,
    groups: MutableState<List<BookGroup>>,
    sessionPositions: MutableMap<String, Triple<Int, Int, Float>>,
    books: MutableState<List<Book>>,
    entries: MutableState<List<ReadingEntry>>,
    readingDays: MutableState<List<ReadingDay>>,
    active: Boolean,
) {
    val slice = clock.update(SystemClock.elapsedRealtime(), System.currentTimeMillis(), active) ?: return
    scope.launch {
        if (withContext(Dispatchers.IO) { saveReadingInterval(store, id, slice) } && !active) {
            refresh(positionMutex, store, groups, sessionPositions, books, entries, readingDays)
        }
    }
}
