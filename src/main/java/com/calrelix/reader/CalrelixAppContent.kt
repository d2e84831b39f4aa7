/*
 * Shows one of three screens, chosen by the current section string: the notebook, the reading
 * journey, or the library. It keeps no state of its own. It reads the caller's MutableState
 * holders during composition and writes back to them through screen callbacks. Opening a book goes
 * through openDocument, which gets the jump, loading, document and appearance holders. Removals
 * and updates run through calrelixAppWork on the shared scope and report to the snackbar. They
 * share positionMutex and sessionPositions with the store actions.
 */
package com.calrelix.reader

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.calrelix.reader.data.Book
import com.calrelix.reader.data.BookGroup
import com.calrelix.reader.data.EpubDocument
import com.calrelix.reader.data.LibraryStore
import com.calrelix.reader.data.ReadingDay
import com.calrelix.reader.data.ReadingEntry
import com.calrelix.reader.data.ReadingGoalSettings
import com.calrelix.reader.speech.SpeechState
import com.calrelix.reader.ui.BookAppearance
import com.calrelix.reader.ui.LibraryScreen
import com.calrelix.reader.ui.ReaderLocation
import com.calrelix.reader.ui.NotebookScreen
import com.calrelix.reader.ui.ReadingSummary
import com.calrelix.reader.ui.ReadingSummaryContent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/**
 * Every parameter is a reference to a holder or object that the caller owns, so writes made here
 * or by the callbacks go straight into the caller's state. phone is a plain Boolean that is only
 * passed on to readingSummaryContent.
 */
internal class CalrelixAppContent(
    private val activeGroupIdState: MutableState<String?>,
    private val context: Context,
    private val selectedIdState: MutableState<String?>,
    private val scope: CoroutineScope,
    private val store: LibraryStore,
    private val positionMutex: Mutex,
    private val sessionPositions: MutableMap<String, Triple<Int, Int, Float>>,
    private val exportAction: () -> Unit,
    private val importAction: () -> Unit,
    private val sectionState: MutableState<String>,
    private val entriesState: MutableState<List<ReadingEntry>>,
    private val booksState: MutableState<List<Book>>,
    private val jumpState: MutableState<ReaderLocation?>,
    private val loadedIdState: MutableState<String?>,
    private val documentState: MutableState<EpubDocument?>,
    private val pdfCountState: MutableIntState,
    private val loadingState: MutableState<Boolean>,
    private val bookAppearanceState: MutableState<BookAppearance?>,
    private val groupsState: MutableState<List<BookGroup>>,
    private val readingDaysState: MutableState<List<ReadingDay>>,
    private val snackbar: SnackbarHostState,
    private val editingState: MutableState<ReadingEntry?>,
    private val goalState: MutableState<ReadingGoalSettings>,
    private val goalOpenState: MutableState<Boolean>,
    private val speechState: State<SpeechState>,
    private val phone: Boolean,
    private val selectedGroupIdState: MutableState<String?>,
    private val editingGroupIdState: MutableState<String?>,
    private val groupEditorOpenState: MutableState<Boolean>,
    private val groupErrorState: MutableState<String?>
) {
    // Because this is a composable invoke operator, an instance is called like a composable
    // function. Reading sectionState.value below ties this composition to section changes, so a
    // new section value recomposes and swaps the screen.
    @Composable
    operator fun invoke() {
        val section = sectionState.value
        // Only the exact strings "notes" and "journey" get their own screens. Any other value
        // falls through to the library. For example, "favorites" shows the library with
        // onlyFavorites set to true, and any other string shows it unfiltered.
        if (section == "notes") {
            // onGo reads booksState.value when it is clicked, not when it is remembered, so it
            // always searches the current list. If no book has the entry's bookId, find returns
            // null and nothing opens. The remember keys are stable holder and object references,
            // so each lambda is normally built once and still sees fresh values through the
            // holders. onEdit only sets editingState. The actual editing is driven by whoever
            // observes that holder.
            NotebookScreen(
                entries = entriesState.value,
                books = booksState.value,
                onGo = remember(activeGroupIdState, context, selectedIdState) {
                    { item: ReadingEntry ->
                        booksState.value.find { book -> book.id == item.bookId }
                            ?.let { book ->
                                openDocument(
                                    context,
                                    activeGroupIdState,
                                    jumpState,
                                    selectedIdState,
                                    loadedIdState,
                                    documentState,
                                    pdfCountState,
                                    loadingState,
                                    bookAppearanceState,
                                    book,
                                    ReaderLocation(chapter = item.chapter, offset = item.offset)
                                )
                            }
                    }
                },
                onRemove = remember(scope, store, positionMutex, sessionPositions) {
                    { item: ReadingEntry ->
                        calrelixAppWork(scope, snackbar) { DeleteEntryAction(store, item, positionMutex, groupsState, sessionPositions, booksState, entriesState, readingDaysState)() }
                    }
                },
                onEdit = remember { { item: ReadingEntry -> editingState.value = item } },
                onExport = exportAction
            )
        } else if (section == "journey") {
            // daysSource receives the readingDaysState holder itself rather than its value, so
            // ReadingSummaryContent reads the days on its own. These callbacks are not remembered,
            // so they are rebuilt on every recomposition of this branch. onSaveGoal stores a copy
            // of the goal in which a null lastDate becomes an empty string. For example, a goal
            // saved with lastDate = null ends up in goalState with lastDate = "".
            ReadingSummary(
                books = booksState.value,
                goalContent = {
                    ReadingSummaryContent(
                        daysSource = readingDaysState,
                        goal = goalState.value,
                        goalEditorOpen = goalOpenState.value,
                        onOpenGoal = { goalOpenState.value = true },
                        onCloseGoal = { goalOpenState.value = false },
                        onSaveGoal = { goal ->
                            goalState.value = goal.copy(lastDate = goal.lastDate.orEmpty())
                        }
                    )
                }
            )
        } else {
            // Books open here with no ReaderLocation, unlike notes. The favourite toggle and the
            // delete both go through calrelixAppWork with the snackbar. The delete is also keyed on
            // context because stopSpeechAndDeleteBook takes it.
            LibraryScreen(
                books = booksState.value,
                onlyFavorites = section == "favorites",
                onOpen = remember(activeGroupIdState, context, selectedIdState) {
                    { book: Book ->
                        openDocument(context, activeGroupIdState, jumpState, selectedIdState, loadedIdState, documentState, pdfCountState, loadingState, bookAppearanceState, book)
                    }
                },
                onImport = importAction,
                onFavorite = remember(scope, store, positionMutex, sessionPositions) {
                    { item: Book ->
                        calrelixAppWork(scope, snackbar, bookUpdateAction(store, item, positionMutex, groupsState, sessionPositions, booksState, entriesState, readingDaysState))
                    }
                },
                onDelete = remember(scope, context, store, positionMutex, sessionPositions) {
                    { item: Book ->
                        calrelixAppWork(scope, snackbar) { stopSpeechAndDeleteBook(item, context, store, positionMutex, groupsState, sessionPositions, booksState, entriesState, readingDaysState) }
                    }
                },
                extraContent = readingSummaryContent(speechState, activeGroupIdState, context, selectedIdState, phone, selectedGroupIdState, editingGroupIdState, groupEditorOpenState, booksState, jumpState, loadedIdState, documentState, pdfCountState, loadingState, bookAppearanceState, readingDaysState, goalState, goalOpenState, groupsState, groupErrorState)
            )
        }
    }
}
