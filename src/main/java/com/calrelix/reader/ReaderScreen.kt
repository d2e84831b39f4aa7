/*
 * Shows one open book and keeps its reading state while it is open. All per-book state is
 * remembered under the book id, so opening another book resets it; the chapter and offset start at
 * a pending jump or at the saved place. Location reports from the body go into sessionPositions
 * and are saved on the app scope; entries, removals and leaving go through calrelixAppWork and end
 * in a refresh. Effects load and save pace stats, hold the keep-awake flag, and run a ReadingClock
 * whose time is flushed on pause, on resume and on disposal. Settings changes are split between
 * the book's look and the global settings.
 */
package com.calrelix.reader

import android.os.SystemClock
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.currentStateAsState
import com.calrelix.reader.data.Book
import com.calrelix.reader.data.BookAppearancePersistence
import com.calrelix.reader.data.BookGroup
import com.calrelix.reader.data.EpubDocument
import com.calrelix.reader.data.EpubFootnote
import com.calrelix.reader.data.LibraryStore
import com.calrelix.reader.data.ReadingClock
import com.calrelix.reader.data.ReadingDay
import com.calrelix.reader.data.ReadingEntry
import com.calrelix.reader.data.nextOrderedBook
import com.calrelix.reader.reading.ReadingPaceStats
import com.calrelix.reader.reading.ReadingPaceStore
import com.calrelix.reader.reading.ReadingPaceTracker
import com.calrelix.reader.reading.remainingSeconds
import com.calrelix.reader.speech.SpeechState
import com.calrelix.reader.ui.AdaptiveReaderDialog
import com.calrelix.reader.ui.BookAppearance
import com.calrelix.reader.ui.DictionaryPanel
import com.calrelix.reader.ui.EntryEditor
import com.calrelix.reader.ui.NewEntry
import com.calrelix.reader.ui.NextBookButton
import com.calrelix.reader.ui.ReaderLocation
import com.calrelix.reader.ui.ReaderScreenBody
import com.calrelix.reader.ui.ReaderSettings
import com.calrelix.reader.ui.ReadingBrightness
import com.calrelix.reader.ui.RichReaderController
import com.calrelix.reader.ui.bookmarkAt
import com.calrelix.reader.ui.SettingsPanel
import com.calrelix.reader.ui.SpeechPanel
import com.calrelix.reader.ui.durationLabel
import com.calrelix.reader.ui.phoneLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/**
 * The reader for [book]: creates the reader's state, wraps the body in ReadingBrightness and runs
 * its effects (keep-awake, reading time, position, pace) and dialogs. [scope] is the app's, so work
 * that the reader starts on leaving still finishes.
 */
@Composable
internal fun ReaderScreen(
    book: Book,
    document: EpubDocument?,
    pdfCount: Int,
    settings: MutableState<ReaderSettings>,
    bookAppearance: MutableState<BookAppearance?>,
    jump: MutableState<ReaderLocation?>,
    books: MutableState<List<Book>>,
    entries: MutableState<List<ReadingEntry>>,
    groups: MutableState<List<BookGroup>>,
    readingDays: MutableState<List<ReadingDay>>,
    activeGroupId: MutableState<String?>,
    selectedId: MutableState<String?>,
    speech: State<SpeechState>,
    editing: MutableState<ReadingEntry?>,
    store: LibraryStore,
    scope: CoroutineScope,
    positionMutex: Mutex,
    sessionPositions: MutableMap<String, Triple<Int, Int, Float>>,
    snackbar: SnackbarHostState,
    onOpenBook: (Book) -> Unit,
    onExport: () -> Unit,
) {
    val context = LocalContext.current
    // Assumes the reader is hosted in a ComponentActivity; any other context makes this cast
    // throw.
    val activity = context as ComponentActivity
    val id = book.id
    val pdf = book.format == "PDF"
    // Example: opening from the notebook at chapter 3, offset 40 starts there instead of at the
    // saved place; the jump effect below then applies the same location and clears it.
    val start = remember(id) { jump.value ?: ReaderLocation(book.chapter, book.offset) }
    val chapterState = remember(id) { mutableIntStateOf(start.chapter) }
    val anchorState = remember(id) { mutableIntStateOf(start.offset) }
    val fragmentState = remember(id) { mutableStateOf(start.fragment) }
    val linkHistory = remember(id) { mutableStateListOf<ReaderLocation>() }
    val panelState = remember(id) { mutableStateOf("") }
    val richPageState = remember(id) { mutableIntStateOf(0) }
    val richEndState = remember(id) { mutableIntStateOf(0) }
    val richCountState = remember(id) { mutableIntStateOf(0) }
    val richReadyState = remember(id) { mutableStateOf(false) }
    val focusState = remember(id) { mutableStateOf(false) }
    val manualPaceTurnState = remember(id) { mutableStateOf(false) }
    val speechDetachedState = remember(id) { mutableStateOf(false) }
    val phoneMenuOpenState = remember(id) { mutableStateOf(false) }
    val speechOpenState = remember(id) { mutableStateOf(false) }
    val settingsOpenState = remember(id) { mutableStateOf(false) }
    val paceStatsState = remember(id) { mutableStateOf(ReadingPaceStats()) }
    val paceTrackerState = remember(id) { mutableStateOf(ReadingPaceTracker()) }
    val dictionaryWordState = remember(id) { mutableStateOf<String?>(null) }
    val footnoteState = remember(id) { mutableStateOf<EpubFootnote?>(null) }
    val draftState = remember(id) { mutableStateOf<NewEntry?>(null) }
    val nextBookConfirmationState = remember(id) { mutableStateOf(false) }
    val richController = remember(id) { RichReaderController() }
    // Not keyed on the book: one store serves every book opened here.
    val paceStore = remember { ReadingPaceStore(context) }

    // A book with its own look overrides the global values it covers; without one the global
    // settings are shown as they are.
    val displaySettings = bookAppearance.value?.applyTo(settings.value) ?: settings.value
    val bookEntries = entries.value.filter { it.bookId == id }
    // Null for a PDF or for a chapter index out of range; the estimate is then left out and the
    // title falls back to the book's own.
    val chapterText = document?.chapters?.getOrNull(chapterState.intValue)?.text
    val title = document?.chapters?.getOrNull(chapterState.intValue)?.title?.takeIf { it.isNotBlank() } ?: book.title
    val estimateLabel = chapterText?.let { remainingSeconds(it, anchorState.intValue, paceStatsState.value) }
        ?.let { "Bölüm sonuna ${durationLabel(it)}" }
    // A next book is offered only while a group is active, as set when opening from a group.
    val nextBook = groups.value.firstOrNull { it.id == activeGroupId.value }?.let { nextOrderedBook(it, id, books.value) }
    // Bookmarked when the entries hold a bookmark at the current chapter and offset.
    val bookmarked = bookmarkAt(bookEntries, pdf, chapterState.intValue, anchorState.intValue) != null
    val lifecycle by activity.lifecycle.currentStateAsState()
    // Pace is measured while the reader is in front, unless the page is following a read-aloud.
    val currentPaceActiveState = rememberUpdatedState(
        lifecycle.isAtLeast(Lifecycle.State.RESUMED) &&
            (speech.value.bookId != id || !(speech.value.isPlaying || speech.value.loading) || speechDetachedState.value)
    )
    // Kept in an updated state so the body always calls the latest version. The session map is
    // written first, so a refresh that runs before the save lands already shows the new place.
    val locationCallbackState = rememberUpdatedState { chapter: Int, offset: Int, progress: Float ->
        sessionPositions[id] = Triple(chapter, offset, progress)
        calrelixAppWork(scope, snackbar) { SavePositionAction(positionMutex, store, book, chapter, offset, progress)() }
    }
    val onAdd = { entry: NewEntry, note: String? ->
        calrelixAppWork(scope, snackbar) { SaveEntryAction(snackbar, entry, store, book, note.orEmpty(), positionMutex, groups, sessionPositions, books, entries, readingDays)() }
    }
    val onRemove = { entry: ReadingEntry ->
        calrelixAppWork(scope, snackbar) { DeleteEntryAction(store, entry, positionMutex, groups, sessionPositions, books, entries, readingDays)() }
    }
    // The selection is cleared first, so the library shows at once while the lists reload.
    val onBack = {
        selectedId.value = null
        calrelixAppWork(scope, snackbar) { refresh(positionMutex, store, groups, sessionPositions, books, entries, readingDays) }
    }
    val saveAppearance = { look: BookAppearance? ->
        calrelixAppWork(scope, snackbar) { AwaitSavedAction(BookAppearancePersistence.save(context, id, look))() }
    }

    // A jump asked for while this book is open (from the notebook or a panel).
    LaunchedEffect(jump.value) {
        // Applied and then reset to null; the rerun for null does nothing.
        jump.value?.let {
            chapterState.intValue = it.chapter
            anchorState.intValue = it.offset
            fragmentState.value = it.fragment
            jump.value = null
        }
    }
    // The tracker is rebuilt from the loaded stats, so pace starts from this book's history.
    LaunchedEffect(id) {
        val stats = withContext(Dispatchers.IO) { paceStore.load(id) }
        paceStatsState.value = stats
        paceTrackerState.value = ReadingPaceTracker(stats)
    }
    // Default stats are never saved, so the empty value present before the load finishes cannot
    // overwrite the stored ones.
    LaunchedEffect(id, paceStatsState.value) {
        val stats = paceStatsState.value
        if (stats != ReadingPaceStats()) withContext(Dispatchers.IO) { paceStore.save(id, stats) }
    }
    // Restarts when keepAwake changes; KeepScreenOnRelease is the dispose result for the flag
    // added here.
    DisposableEffect(activity, displaySettings.keepAwake) {
        if (displaySettings.keepAwake) activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        KeepScreenOnRelease(activity)
    }
    DisposableEffect(id) {
        val clock = ReadingClock()
        // The first update gives the clock both the monotonic and the wall-clock time and whether
        // reading is active right now.
        clock.update(SystemClock.elapsedRealtime(), System.currentTimeMillis(), active(activity, speech))
        // The ticker runs on the app scope, so it is not tied to this composition; it is handed to
        // ReadingSessionDispose along with the observer.
        val ticker = scope.launch { runTicker(activity, speech, id, clock, scope, store, selectedId, positionMutex, groups, sessionPositions, books, entries, readingDays) }
        // Pausing counts the time so far and stops the clock; resuming starts it again.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE || event == Lifecycle.Event.ON_RESUME) {
                // Each pause and resume passes the current active state, so pausing stops the
                // count and resuming starts it again.
                flushReadingSession(id, clock, scope, speech, store, selectedId, positionMutex, groups, sessionPositions, books, entries, readingDays, active(activity, speech))
            }
        }
        activity.lifecycle.addObserver(observer)
        // The dispose result receives the ticker, the observer and the clock, so leaving the book
        // is handled by ReadingSessionDispose.
        ReadingSessionDispose(ticker, activity, observer, id, clock, scope, speech, store, selectedId, positionMutex, groups, sessionPositions, books, entries, readingDays)
    }

    // ReadingBrightness supplies adjust, which the body receives when the built content is
    // invoked.
    ReadingBrightness(displaySettings) { adjust ->
        ReaderScreenBody(
            displaySettings, phoneLayout(), book, bookmarked, linkHistory, onBack, panelState, bookEntries, chapterState, pdf,
            anchorState, onRemove, onAdd, title, focusState, manualPaceTurnState, paceTrackerState, speechDetachedState, context,
            phoneMenuOpenState, fragmentState, speechOpenState, settingsOpenState, document, pdfCount, locationCallbackState,
            richController, nextBook, richReadyState, richPageState, richEndState, richCountState, books.value, { editing.value = it },
            onOpenBook, onExport, currentPaceActiveState, estimateLabel, displaySettings, paceStatsState, dictionaryWordState,
            footnoteState, draftState, nextBookConfirmationState,
        ).invoke(adjust)
    }

    // Shows the displayed values, so with a book look the panel edits what is on screen.
    if (settingsOpenState.value) SettingsPanel(
        displaySettings,
        onChange = { changed ->
            if (bookAppearance.value != null) {
                // Only the look part of the change goes to the book; the global settings keep
                // their own look but take the change's other fields.
                val look = BookAppearance.from(changed)
                bookAppearance.value = look
                saveAppearance(look)
                // What is not part of a book's look stays global.
                settings.value = BookAppearance.from(settings.value).applyTo(changed)
            } else {
                settings.value = changed
            }
            settings.value.save(context)
        },
        onDismiss = { settingsOpenState.value = false },
        pdf = pdf,
        bookSpecific = bookAppearance.value != null,
        onBookSpecific = { on ->
            val look = if (on) BookAppearance.from(displaySettings) else null
            bookAppearance.value = look
            saveAppearance(look)
        },
    )
    dictionaryWordState.value?.let { word -> DictionaryPanel(word, displaySettings) { dictionaryWordState.value = null } }
    // The callback clears speechDetached, so the page follows read-aloud again.
    if (speechOpenState.value) SpeechPanel(book, chapterState.intValue, anchorState.intValue, displaySettings, speech.value, { speechDetachedState.value = false }) {
        speechOpenState.value = false
    }
    draftState.value?.let { draft ->
        EntryEditor(draft.kind, draft.quote, onDismiss = { draftState.value = null }) { note ->
            draftState.value = null
            // The draft is cleared before onAdd, so the editor closes while the entry is saved.
            onAdd(draft, note)
        }
    }
    // Uses the page and text colours of the displayed settings.
    footnoteState.value?.let { note ->
        AdaptiveReaderDialog(
            onDismissRequest = { footnoteState.value = null },
            title = { Text("Dipnot") },
            text = { Text(note.text) },
            confirmButton = { TextButton({ footnoteState.value = null }) { Text("Kapat") } },
            containerColor = displaySettings.pageColor,
            contentColor = displaySettings.textColor,
        )
    }
    // Shown only while a next book exists; without one the confirmation flag opens nothing.
    if (nextBookConfirmationState.value) nextBook?.let { target ->
        AdaptiveReaderDialog(
            onDismissRequest = { nextBookConfirmationState.value = false },
            title = { Text("Sonraki kitap") },
            text = { Text("Seride sıradaki kitap: “${target.title}”. Şimdi açılsın mı?") },
            confirmButton = { NextBookButton(nextBookConfirmationState, manualPaceTurnState, paceTrackerState, book, speechDetachedState, context, onOpenBook, target) },
            dismissButton = { TextButton({ nextBookConfirmationState.value = false }) { Text("Vazgeç") } },
        )
    }
}
