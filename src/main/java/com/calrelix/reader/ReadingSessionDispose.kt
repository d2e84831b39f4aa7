/*
 * Ends a reading session when its Compose effect leaves composition. dispose first hands the
 * session's state to flushReadingSession with active set to false. It then cancels the ticker job
 * and detaches the lifecycle observer. The class only holds the shared state: the selected id, the
 * book, entry and day lists, the session positions and the mutex. It passes them on and changes
 * none of them itself.
 */
package com.calrelix.reader

import androidx.activity.ComponentActivity
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.LifecycleEventObserver
import com.calrelix.reader.data.BookGroup
import com.calrelix.reader.data.LibraryStore
import com.calrelix.reader.data.ReadingClock
import com.calrelix.reader.data.ReadingDay
import com.calrelix.reader.data.ReadingEntry
import com.calrelix.reader.speech.SpeechState
import com.calrelix.reader.data.Book
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex

/**
 * Flushes the reading session, then cancels the ticker and removes
 * the lifecycle observer when the effect is disposed.
 */
internal class ReadingSessionDispose(
    private val ticker: Job,
    private val activity: ComponentActivity,
    private val observer: LifecycleEventObserver,
    private val id: String,
    private val clock: ReadingClock,
    private val scope: CoroutineScope,
    private val currentSpeech: State<SpeechState>,
    private val store: LibraryStore,
    private val selectedId: MutableState<String?>,
    private val positionMutex: Mutex,
    private val groups: MutableState<List<BookGroup>>,
    private val sessionPositions: MutableMap<String, Triple<Int, Int, Float>>,
    private val books: MutableState<List<Book>>,
    private val entries: MutableState<List<ReadingEntry>>,
    private val readingDays: MutableState<List<ReadingDay>>,
) : DisposableEffectResult {
    override fun dispose() {
        // The flush runs first, while the ticker and observer are still attached. The scope, mutex
        // and state holders are passed through unchanged.
        flushReadingSession(
            id, clock, scope, currentSpeech, store, selectedId, positionMutex,
            groups, sessionPositions, books, entries, readingDays,
            active = false,
        )
        // Cancelling the job stops the ticker from doing further work for this session.
        ticker.cancel()
        // Once removed, the observer receives no more lifecycle events from this activity.
        activity.lifecycle.removeObserver(observer)
    }
}
