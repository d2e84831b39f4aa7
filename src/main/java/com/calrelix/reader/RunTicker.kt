/*
 * Runs an endless wait-then-flush loop tied to the receiver coroutine scope, handing the clock,
 * the shared library state and a freshly computed activity flag to flushReadingSession on each
 * pass.
 */
package com.calrelix.reader

import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.calrelix.reader.data.Book
import com.calrelix.reader.data.BookGroup
import com.calrelix.reader.data.LibraryStore
import com.calrelix.reader.data.ReadingClock
import com.calrelix.reader.data.ReadingDay
import com.calrelix.reader.data.ReadingEntry
import com.calrelix.reader.speech.SpeechState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex

// Flushes the reading clock every ten seconds while the scope is active.
internal suspend fun CoroutineScope.runTicker(
    activity: ComponentActivity,
    currentSpeech: State<SpeechState>,
    id: String,
    clock: ReadingClock,
    scope: CoroutineScope,
    store: LibraryStore,
    selectedId: MutableState<String?>,
    positionMutex: Mutex,
    groups: MutableState<List<BookGroup>>,
    sessionPositions: MutableMap<String, Triple<Int, Int, Float>>,
    books: MutableState<List<Book>>,
    entries: MutableState<List<ReadingEntry>>,
    readingDays: MutableState<List<ReadingDay>>,
) {
    // isActive reads the receiver scope's job, not the scope parameter, so only cancelling the
    // receiver ends the loop; a cancel during delay also ends it by throwing.
    while (isActive) {
        // Waiting comes first, so the first flush happens ten seconds after start, never
        // immediately.
        delay(10_000L)
        // active(activity, currentSpeech) is evaluated again on every tick, so each flush gets the
        // state at that moment rather than at start.
        flushReadingSession(
            id,
            clock,
            scope,
            currentSpeech,
            store,
            selectedId,
            positionMutex,
            groups,
            sessionPositions,
            books,
            entries,
            readingDays,
            active(activity, currentSpeech),
        )
    }
}
