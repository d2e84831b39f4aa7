/*
 * Lays out the reader screen as a column: a header strip on top and the page area filling the
 * rest. On phones the header is PhoneReaderHeader, elsewhere a row of tool buttons, and focus mode
 * hides both. All buttons work by writing the shared state holders passed into ReaderScreenBody,
 * such as the panel name, chapter, anchor and open flags, which the page area reads back. Bookmark
 * toggling and link return are top-level functions shared by both headers. Link return first calls
 * stopForNavigation and only then moves chapter, anchor and fragment.
 */
package com.calrelix.reader.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Bookmark
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material.icons.outlined.Fullscreen
import androidx.compose.material.icons.outlined.List
import androidx.compose.material.icons.outlined.RecordVoiceOver
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.TextFields
import androidx.compose.material.icons.outlined.Undo
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.calrelix.reader.data.Book
import com.calrelix.reader.data.EpubDocument
import com.calrelix.reader.data.EpubFootnote
import com.calrelix.reader.data.ReadingEntry
import com.calrelix.reader.reading.ReadingPaceStats
import com.calrelix.reader.reading.ReadingPaceTracker
import com.calrelix.reader.speech.SpeechPlayback
import kotlin.math.abs

/** Reader body: phone header or desktop toolbar above the page area. */
internal class ReaderScreenBody(
    private val settings: ReaderSettings,
    private val phone: Boolean,
    private val book: Book,
    private val bookmarked: Boolean,
    private val linkHistory: SnapshotStateList<ReaderLocation>,
    private val onBack: () -> Unit,
    private val panelState: MutableState<String>,
    private val entries: List<ReadingEntry>,
    private val chapterState: MutableIntState,
    private val pdf: Boolean,
    private val anchorState: MutableIntState,
    private val onRemove: (ReadingEntry) -> Unit,
    private val onAdd: (NewEntry, String?) -> Unit,
    private val title: String,
    private val focusState: MutableState<Boolean>,
    private val manualPaceTurnState: MutableState<Boolean>,
    private val paceTrackerState: MutableState<ReadingPaceTracker>,
    private val speechDetachedState: MutableState<Boolean>,
    private val context: Context,
    private val phoneMenuOpenState: MutableState<Boolean>,
    private val fragmentState: MutableState<String>,
    private val speechOpenState: MutableState<Boolean>,
    private val settingsOpenState: MutableState<Boolean>,
    private val document: EpubDocument?,
    private val pdfCount: Int,
    private val locationCallbackState: State<(Int, Int, Float) -> Unit>,
    private val richController: RichReaderController,
    private val nextBook: Book?,
    private val richReadyState: MutableState<Boolean>,
    private val richPageState: MutableIntState,
    private val richEndState: MutableIntState,
    private val richCountState: MutableIntState,
    private val books: List<Book>,
    private val onEdit: (ReadingEntry) -> Unit,
    private val onOpenOther: (Book) -> Unit,
    private val onExport: () -> Unit,
    private val currentPaceActiveState: State<Boolean>,
    private val estimateLabel: String?,
    private val displaySettings: ReaderSettings,
    private val paceStatsState: MutableState<ReadingPaceStats>,
    private val dictionaryWordState: MutableState<String?>,
    private val footnoteState: MutableState<EpubFootnote?>,
    private val draftState: MutableState<NewEntry?>,
    private val nextBookConfirmationState: MutableState<Boolean>,
) {

    // Draws the whole body. brightnessDelta is not used here and is only handed on to
    // ReaderBoxContent.
    @Composable
    fun invoke(brightnessDelta: (Float) -> Unit) {
        // The column background depends only on whether the theme string is exactly "night". Any
        // other value gets the light color.
        Column(Modifier.fillMaxSize().background(if (settings.theme == "night") Color(0xFF15201E) else Color(0xFFEEEFE8))) {
            // The phone header shows only outside focus mode. Both headers set focusState to true,
            // and nothing in this file sets it back to false.
            if (!focusState.value && phone) {
                // The phone header gets the constructor's bookmarked flag. Its search and notes
                // callbacks always set the panel and never toggle it closed, unlike the desktop
                // buttons.
                PhoneReaderHeader(
                    title = book.title, settings = settings,
                    menuOpen = phoneMenuOpenState.value,
                    onMenu = { phoneMenuOpenState.value = it },
                    bookmarked = bookmarked, canReturn = linkHistory.isNotEmpty(),
                    onBack = onBack,
                    onSearch = {
                        panelState.value = "search"
                    },
                    onNotes = { panelState.value = "notes" },
                    onBookmark = {
                        toggleBookmark(
                            entries,
                            onRemove,
                            onAdd,
                            title,
                            pdf,
                            chapterState,
                            anchorState
                        )
                    },
                    onFocus = { focusState.value = true },
                    onReturn = {
                        returnFromLink(
                            linkHistory,
                            book,
                            context,
                            manualPaceTurnState,
                            paceTrackerState,
                            speechDetachedState,
                            chapterState,
                            anchorState,
                            fragmentState
                        )
                    },
                )
            }
            // The desktop toolbar is the same header for non-phone layouts. It is hidden in focus
            // mode too, so the page area then takes the full height.
            if (!focusState.value && !phone) Row(
                Modifier.fillMaxWidth()
                    .background(if (settings.theme == "night") Color(0xFF15201E) else canvas)
                    .padding(horizontal = 14.dp, vertical = 7.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The back button is never drawn as active. It calls onBack directly, with no pace
                // reset or speech detach.
                ToolButton(Icons.Outlined.ArrowBack, "Kütüphaneye dön", false, onBack)
                // The return button appears only while there is link history to pop, matching the
                // phone header's canReturn flag.
                if (linkHistory.isNotEmpty()) ToolButton(
                    Icons.Outlined.Undo,
                    "Bağlantıdan dön",
                    false
                ) {
                    // Same call as the phone header's onReturn, so both headers restore the
                    // location the same way.
                    returnFromLink(
                        linkHistory,
                        book,
                        context,
                        manualPaceTurnState,
                        paceTrackerState,
                        speechDetachedState,
                        chapterState,
                        anchorState,
                        fragmentState
                    )
                }
                // weight(1f) gives the title column all leftover width, which pushes the following
                // buttons to the right edge.
                Column(
                    Modifier.weight(1f).padding(start = 8.dp)
                ) {
                    // The title is cut to one line with an ellipsis so a long title cannot push
                    // the buttons off the row. The author line below has no such limit.
                    Text(
                        book.title,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        color = settings.textColor,
                        style = MaterialTheme.typography.titleMedium
                    )
                    Text(book.author, color = muted, style = MaterialTheme.typography.bodySmall)
                }
                // The contents, search and notes buttons share one panelState string, so at most
                // one of those panels is marked open. A button is drawn active when the string
                // equals its name.
                ToolButton(
                    Icons.Outlined.List,
                    "İçindekiler",
                    panelState.value == "contents"
                ) {
                    // Tapping the open panel's button clears the string to close it. With "search"
                    // open, tapping contents switches straight to "contents".
                    panelState.value = if (panelState.value == "contents") "" else "contents"
                }
                ToolButton(
                    Icons.Outlined.Search,
                    "Kitapta ara",
                    panelState.value == "search"
                ) {
                    panelState.value = if (panelState.value == "search") "" else "search"
                }
                // Recomputed from the current chapter and anchor with the same test as bookmarkAt.
                // This shadows the constructor's bookmarked, which only the phone header uses.
                // With anchor 120, a bookmark at offset 116 matches (difference 4), one at 125
                // does not (difference 5). For PDF, any bookmark in the chapter matches.
                val bookmarked = entries.any {
                    it.kind == "bookmark" && it.chapter == chapterState.intValue && (pdf || abs(
                        it.offset - anchorState.intValue
                    ) < 5)
                }
                ToolButton(
                    if (bookmarked) Icons.Outlined.Bookmark else Icons.Outlined.BookmarkBorder,
                    "Yer imi",
                    bookmarked
                ) {
                    // Uses bookmarkAt's matching, so a filled icon means this tap removes that
                    // entry.
                    toggleBookmark(entries, onRemove, onAdd, title, pdf, chapterState, anchorState)
                }
                ToolButton(
                    Icons.Outlined.EditNote,
                    "Okuma araçları",
                    panelState.value == "notes"
                ) {
                    panelState.value = if (panelState.value == "notes") "" else "notes"
                }
                // The read-aloud button is left out for PDF. It only opens the speech panel and
                // never closes it.
                if (!pdf) ToolButton(
                    Icons.Outlined.RecordVoiceOver, "Sesli oku",
                    speechOpenState.value
                ) { speechOpenState.value = true }
                // Settings and focus buttons are never drawn active. They only set their flags to
                // true.
                ToolButton(
                    Icons.Outlined.TextFields,
                    "Okuma ayarları",
                    false
                ) { settingsOpenState.value = true }
                ToolButton(
                    Icons.Outlined.Fullscreen,
                    "Odak modu",
                    false
                ) { focusState.value = true }
            }

            // weight(1f) lets the page area take all height below the header, or the whole column
            // when no header is shown.
            BoxWithConstraints(
                Modifier.weight(1f).fillMaxWidth()
            ) {
                // Builds a ReaderBoxContent from the same shared state and invokes it with this
                // BoxWithConstraints scope.
                ReaderBoxContent(
                    phone, settings, pdf, document, pdfCount, locationCallbackState, chapterState, richController, nextBook, panelState, focusState, richReadyState, richPageState, richEndState, fragmentState, richCountState, book, books, entries, manualPaceTurnState, paceTrackerState, speechDetachedState, context, anchorState, onRemove, onEdit, onOpenOther, onExport, title, currentPaceActiveState, estimateLabel, speechOpenState, displaySettings, paceStatsState, dictionaryWordState, onAdd, footnoteState, brightnessDelta, linkHistory, draftState, nextBookConfirmationState, settingsOpenState
                )(this)
            }
        }
    }
}

/** Removes the bookmark at the current place, or adds one there if there is none. */
internal fun toggleBookmark(
    entries: List<ReadingEntry>,
    onRemove: (ReadingEntry) -> Unit,
    onAdd: (NewEntry, String?) -> Unit,
    title: String,
    pdf: Boolean,
    chapter: MutableIntState,
    anchor: MutableIntState,
) {
    // Remove the bookmark at the current position, or add one if there is none.
    val existing = bookmarkAt(entries, pdf, chapter.intValue, anchor.intValue)
    // Only the first matching bookmark is removed. If several lie within the window, later taps
    // remove them one by one.
    if (existing != null) {
        onRemove(existing)
    } else {
        // The new bookmark is stored at the current chapter and anchor, so bookmarkAt finds it
        // right away and the next tap removes it.
        onAdd(
            NewEntry(
                "bookmark",
                chapter.intValue,
                anchor.intValue,
                anchor.intValue,
                title
            ),
            ""
        )
    }
}

/**
 * The bookmark at the current place: in the chapter and, for text, within 4 characters of the
 * anchor. This must keep the same test as the desktop toolbar's icon. Otherwise the button could
 * show a filled icon yet add a second bookmark, or remove one it did not show.
 */
internal fun bookmarkAt(entries: List<ReadingEntry>, pdf: Boolean, chapter: Int, anchor: Int): ReadingEntry? =
    entries.firstOrNull { it.kind == "bookmark" && it.chapter == chapter && (pdf || abs(it.offset - anchor) < 5) }

/**
 * Before the reader moves at the user's command. A read-aloud of this book goes on, but the page no
 * longer follows it (speechDetached), so reading pace is measured again. Unless the caller counts
 * the move as a page turn itself ([resetTurn] false), the pace sample starts over.
 */
internal fun stopForNavigation(
    book: Book,
    context: Context,
    manualPaceTurn: MutableState<Boolean>,
    paceTracker: MutableState<ReadingPaceTracker>,
    speechDetached: MutableState<Boolean>,
    resetTurn: Boolean = true,
) {
    // The speech state is read once, at the moment of navigation.
    val speech = SpeechPlayback.state.value
    // Only a read-aloud of this same book that is playing or loading detaches the page. A paused
    // read-aloud, or one for another book, leaves speechDetached unchanged. This function only
    // ever sets the flag to true.
    if (speech.bookId == book.id && (speech.isPlaying || speech.loading)) speechDetached.value = true
    // Both pace steps are skipped together when resetTurn is false, so the current pace sample is
    // kept.
    if (resetTurn) {
        manualPaceTurn.value = false
        // Resets the current tracker object in place rather than replacing the state value.
        paceTracker.value.reset()
    }
}

/** Goes back to where the last followed link was tapped. */
internal fun returnFromLink(
    linkHistory: SnapshotStateList<ReaderLocation>,
    book: Book,
    context: Context,
    manualPaceTurn: MutableState<Boolean>,
    paceTracker: MutableState<ReadingPaceTracker>,
    speechDetached: MutableState<Boolean>,
    chapter: MutableIntState,
    anchor: MutableIntState,
    fragment: MutableState<String>,
) {
    // Pops the most recent entry, so repeated returns walk back through nested links in reverse
    // order. With empty history the function returns before any pace reset or speech detach.
    val back = linkHistory.removeLastOrNull() ?: return
    // Runs before the location changes, so the detach and pace reset come first and the jump back
    // is not counted toward the current pace sample.
    stopForNavigation(book, context, manualPaceTurn, paceTracker, speechDetached)
    // Chapter, anchor and fragment are all restored from the saved entry, so the page lands on the
    // exact place where the link was tapped.
    chapter.intValue = back.chapter
    anchor.intValue = back.offset
    fragment.value = back.fragment
}
