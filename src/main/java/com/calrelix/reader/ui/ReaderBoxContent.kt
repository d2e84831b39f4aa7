/*
 * Draws the reading screen for one open book: the page area, a header and controls that differ
 * between phone and larger screens, and the contents panel, which opens as a side panel, a
 * full-screen dialog or an alert dialog. It handles both PDFs, where chapterState holds the page
 * index, and EPUB documents, where the chapter index pairs with a character anchor inside that
 * chapter. Page turns, slider jumps, link and panel navigation all call stopForNavigation before
 * they change position. EPUB location reports then update the page counters and the reading-pace
 * tracker and feed progress back through locationCallback. The top-level nextPage and previousPage
 * functions are the turn actions shared by the phone and desktop controls.
 */
package com.calrelix.reader.ui

import android.content.Context
import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.calrelix.reader.data.Book
import com.calrelix.reader.data.EpubDocument
import com.calrelix.reader.data.EpubFootnote
import com.calrelix.reader.data.ReadingEntry
import com.calrelix.reader.reading.ReadingPaceStats
import com.calrelix.reader.reading.ReadingPaceTracker

/**
 * Bundles the reader's shared state holders and callbacks so the screen can be drawn by calling
 * the instance inside a BoxWithConstraints. It owns none of the state: every MutableState passed
 * in is read and written in place, so the caller and other composables see each change. panelState
 * uses an empty string for "closed" and a non-empty key such as "contents" for the open panel.
 */
internal class ReaderBoxContent(
    private val phone: Boolean,
    private val settings: ReaderSettings,
    private val pdf: Boolean,
    private val document: EpubDocument?,
    private val pdfCount: Int,
    private val locationCallback: State<(Int, Int, Float) -> Unit>,
    private val chapterState: MutableIntState,
    private val richController: RichReaderController,
    private val nextBook: Book?,
    private val panelState: MutableState<String>,
    private val focusState: MutableState<Boolean>,
    private val richReadyState: MutableState<Boolean>,
    private val richPageState: MutableIntState,
    private val richEndState: MutableIntState,
    private val fragmentState: MutableState<String>,
    private val richCountState: MutableIntState,
    private val book: Book,
    private val books: List<Book>,
    private val entries: List<ReadingEntry>,
    private val manualPaceTurnState: MutableState<Boolean>,
    private val paceTrackerState: MutableState<ReadingPaceTracker>,
    private val speechDetachedState: MutableState<Boolean>,
    private val context: Context,
    private val anchorState: MutableIntState,
    private val onRemove: (ReadingEntry) -> Unit,
    private val onEdit: (ReadingEntry) -> Unit,
    private val onOpenOther: (Book) -> Unit,
    private val onExport: () -> Unit,
    private val title: String,
    private val currentPaceActiveState: State<Boolean>,
    private val estimateLabel: String?,
    private val speechOpenState: MutableState<Boolean>,
    private val displaySettings: ReaderSettings,
    private val paceStatsState: MutableState<ReadingPaceStats>,
    private val dictionaryWordState: MutableState<String?>,
    private val onAdd: (NewEntry, String) -> Unit,
    private val footnoteState: MutableState<EpubFootnote?>,
    private val brightnessDelta: (Float) -> Unit,
    private val linkHistory: SnapshotStateList<ReaderLocation>,
    private val draftState: MutableState<NewEntry?>,
    private val nextBookConfirmationState: MutableState<Boolean>,
    private val settingsOpenState: MutableState<Boolean>,
) {
    // Takes the box constraints and derives every layout choice from them on each recomposition:
    // single page or two-page spread, side panel or dialog, and the gap and bar sizes. The
    // location and progress values it computes are also captured by the callbacks given to the
    // reader and the controls.
    @Composable
    operator fun invoke(
        constraints: BoxWithConstraintsScope,
    ) {
        // A side panel is used only on a non-phone layout at least 950dp wide; narrower tablets
        // show the panel as an alert dialog instead.
        val wide =
            !phone && constraints.maxWidth >= 950.dp
        val panelOpen = panelState.value.isNotEmpty()
        // The open side panel takes 330dp from the reading pane. For example, at 1200dp the
        // content width becomes 870dp, which still allows a spread.
        val panelWidth = if (panelOpen && wide) 330.dp else 0.dp
        val contentWidth = constraints.maxWidth - panelWidth
        val landscape =
            constraints.maxWidth > constraints.maxHeight
        // A two-page spread needs every condition at once: not a phone, the doublePage setting on,
        // at least 700dp left after the panel, and a landscape box. Opening the side panel can
        // therefore drop the view back to one page.
        val isSpread =
            !phone && settings.doublePage && contentWidth >= 700.dp && landscape
        val spread = if (isSpread) 2 else 1
        // Focus mode removes the side gap entirely, and narrow panes below 600dp get a smaller gap
        // than wide ones.
        val sideGap =
            if (focusState.value) 0.dp else if (contentWidth < 600.dp) 12.dp else 26.dp
        val textMargin = if (pdf) 10.dp else settings.margin.dp
        // Both bar heights collapse to zero in focus mode. The bars that use them are drawn only
        // outside focus mode.
        val headerHeight =
            if (focusState.value) 0.dp else 36.dp
        val controlHeight = if (focusState.value) 0.dp else 66.dp
        // An EPUB counts as paginating until its reader has sent its first location report, which
        // sets richReadyState. While this holds, the page controls stay disabled. A PDF never
        // paginates.
        val paginating =
            !pdf && !richReadyState.value
        // For a PDF, chapterState holds the page index. For an EPUB, the page index within the
        // current chapter comes from the reader's last report.
        val currentPage =
            if (pdf) chapterState.intValue else richPageState.intValue
        // Adds up the text length of every chapter and uses it as the progress denominator. The
        // floor of 1, and the 1 used with no document, keep the division below from being by zero.
        val totalKnownCharacters =
            document?.chapters?.sumOf { chapter -> chapter.text.length }?.coerceAtLeast(1) ?: 1
        // Counts the characters in all chapters before the current one. For example, with chapter
        // lengths 1000, 2000 and 3000 and chapter index 2, the result is 3000.
        val charactersBeforeChapter =
            document?.chapters?.take(chapterState.intValue)?.sumOf { chapter -> chapter.text.length }
                ?: 0
        // PDF progress counts the shown pages through the last visible one. With index 4, a spread
        // of 2 and 10 pages, that gives (4+2)/10 = 0.6. EPUB progress adds the reported end offset
        // in the current chapter to the earlier chapters. With lengths 1000, 2000 and 3000,
        // chapter 1 and end 500, that gives 1500/6000 = 0.25. Both results are clamped to the
        // range 0 to 1.
        val progress =
            (
                if (pdf) {
                    (chapterState.intValue + spread).toFloat() / pdfCount.coerceAtLeast(1)
                } else {
                    (
                        charactersBeforeChapter +
                            richEndState.intValue
                    ).toFloat() / totalKnownCharacters
                }
            ).coerceIn(0f, 1f)
        // PDFs have no reader callback, so their location is reported from here whenever the page,
        // the mode or the progress changes. The offset is always 0. EPUB locations are reported
        // from onLocation instead.
        LaunchedEffect(
            chapterState.intValue,
            pdf,
            progress
        ) {
            if (pdf) {
                locationCallback.value(chapterState.intValue, 0, progress)
            }
        }
        // Runs on first composition and again whenever the chapter or the fragment changes, asking
        // the controller to go to fragmentState. The fragment is set by link clicks and panel
        // navigation, and page-boundary moves clear it.
        LaunchedEffect(
            chapterState.intValue,
            fragmentState.value
        ) {
            richController.goToFragment(fragmentState.value)
        }
        // An EPUB can go back while it is paginated and either a later chapter or a later page of
        // the first chapter is shown.
        val canGoPrevious =
            if (pdf) chapterState.intValue > 0 else !paginating && (chapterState.intValue > 0 || currentPage > 0)
        // An EPUB stops only on the last chapter once the visible pages reach the page count. For
        // example, with a count of 10, page 8 and a spread of 2, 8+2 >= 10 gives false. With no
        // document, lastIndex falls back to 0.
        val canGoNext =
            if (pdf) {
                chapterState.intValue + spread < pdfCount
            } else if (paginating) {
                false
            } else {
                !(
                    chapterState.intValue >= (document?.chapters?.lastIndex ?: 0) &&
                        currentPage + spread >= richCountState.intValue
                )
            }
        // The next-book action replaces the next-page control only at the true end of a fully
        // paginated book, outside focus mode, and when another book exists.
        val showNextBook = !focusState.value && !paginating && !canGoNext && nextBook != null
        Row(
            verticalAlignment = Alignment.Top,
            modifier = Modifier.fillMaxSize(),
        ) {
                // Reading pane
                Column(modifier = Modifier.width(contentWidth).fillMaxHeight()) {
                    // On phones the title takes a single faint line above the page. The navigation
                    // and action bars come below the page.
                    if (!(focusState.value) && phone) {
                        Text(
                            title,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.bodySmall,
                            color = settings.textColor.copy(alpha = .50f),
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 3.dp),
                        )
                    }
                    // On larger screens the header row holds the title, which takes the spare
                    // width, then an optional time estimate, then a chapter counter.
                    if (!(focusState.value) && !phone) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier.fillMaxWidth().height(headerHeight).padding(horizontal = sideGap),
                        ) {
                            Text(
                                title,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.bodySmall,
                                color = settings.textColor.copy(alpha = .50f),
                                modifier = Modifier.weight(1f),
                            )
                            // The estimate label is shown for EPUBs only, and only when the caller
                            // supplies one.
                            if (!pdf) {
                                estimateLabel?.let { label ->
                                    Text(
                                        label,
                                        maxLines = 1,
                                        style = MaterialTheme.typography.bodySmall,
                                        color = settings.textColor.copy(alpha = .60f),
                                        modifier = Modifier.padding(horizontal = 12.dp),
                                    )
                                }
                            }
                            // Shows the one-based chapter number out of the chapter count, falling
                            // back to a count of 1 when no document is loaded. PDFs show a fixed
                            // label instead.
                            Text(
                                if (pdf) "PDF" else "${chapterState.intValue + 1} / ${document?.chapters?.size ?: 1} bölüm",
                                style = MaterialTheme.typography.bodySmall,
                                color = settings.textColor.copy(alpha = .50f),
                            )
                        }
                    }
                    // The page area fills the height left between the header and the control bars
                    // and is painted in the page colour from the settings.
                    Box(
                        modifier =
                            Modifier
                                .weight(1f)
                                .fillMaxWidth()
                                .padding(horizontal = sideGap)
                                .clip(RoundedCornerShape(4.dp))
                                .background(settings.pageColor),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // The PDF path is also taken for a non-PDF book whose EPUB document is
                        // null.
                        if (pdf || document == null) {
                            // PdfPageTurn is keyed on the page index in chapterState. Its content
                            // lambda receives a page number and draws one or two pages through
                            // ReaderSpreadRow, using the same spread count used for progress.
                            PdfPageTurn(
                                page = chapterState.intValue,
                                settings = displaySettings,
                                modifier = Modifier.fillMaxSize()
                                ) { page ->
                                ReaderSpreadRow(
                                    page, spread, pdfCount, book, displaySettings, pdf, paginating, manualPaceTurnState,
                                    paceTrackerState, speechDetachedState, context, currentPaceActiveState, chapterState,
                                    richController, focusState, brightnessDelta, settings,
                                )
                                }
                        } else {
                            // These values are read here, inside composition, so the reader gets
                            // the current chapter, anchor and spread flag as plain values. The
                            // callbacks read the states again when they run.
                            val chapterIndex = chapterState.intValue
                            val anchor = anchorState.intValue
                            val doublePage = spread == 2
                            // onChapter handles internal links. It stops navigation side effects,
                            // pushes the current chapter and anchor onto linkHistory, and only
                            // then moves to the target chapter at anchor 0 with the link's
                            // fragment. Pushing after the assignments would record the target
                            // instead of the place the link was followed from. onLocation runs
                            // after each layout or turn and is the only place the EPUB page
                            // counters, richReadyState and the anchor are written from the reader.
                            RichEpubReader(
                                book = book,
                                document = document,
                                chapter = chapterIndex,
                                anchor = anchor,
                                spread = doublePage,
                                settings = displaySettings,
                                entries = entries,
                                controller = richController,
                                onChapter = { target, hash ->
                                    stopForNavigation(
                                        book,
                                        context,
                                        manualPaceTurnState,
                                        paceTrackerState,
                                        speechDetachedState
                                    )
                                    linkHistory.add(ReaderLocation(chapterState.intValue, anchorState.intValue))
                                    chapterState.intValue = target
                                    anchorState.intValue = 0
                                    fragmentState.value = hash
                                },
                                onLocation = { location, page, count, end ->
                                    val chapterText = document.chapters.getOrNull(chapterState.intValue)?.text.orEmpty()
                                    val now = SystemClock.elapsedRealtime()
                                    if (manualPaceTurnState.value && currentPaceActiveState.value) {
                                        // A report that follows a button or tap turn while pacing
                                        // is active commits the reading done since the last start.
                                        // Fresh stats replace the shown ones only when the tracker
                                        // returns a result. After either branch the
                                        // manual flag is cleared, so later reports from the same
                                        // turn are not counted again.
                                        paceTrackerState.value.commitForward(
                                            chapterState.intValue,
                                            location,
                                            chapterText,
                                            now
                                        )?.let { stats ->
                                            paceStatsState.value = stats
                                        }
                                    } else if (
                                        currentPaceActiveState.value &&
                                        (
                                            !richReadyState.value ||
                                                location != anchorState.intValue
                                            )
                                    ) {
                                        // Starts a fresh pace interval when pacing is on and
                                        // either the reader has not reported yet or the position
                                        // moved. A repeat report at the stored anchor leaves the
                                        // running interval alone. The test reads anchorState
                                        // before the assignment below overwrites it with location,
                                        // so the order of these steps matters.
                                        paceTrackerState.value.start(chapterState.intValue, location, chapterText, now)
                                    }
                                    manualPaceTurnState.value = false
                                    richPageState.intValue = page
                                    richCountState.intValue = count
                                    richEndState.intValue = end
                                    richReadyState.value = true
                                    anchorState.intValue = location
                                    val chapterProgress =
                                        (
                                            charactersBeforeChapter +
                                                end
                                            ).toFloat() / totalKnownCharacters
                                    locationCallback.value(
                                        chapterState.intValue,
                                        location,
                                        chapterProgress.coerceIn(.0f, 1f)
                                    )
                                },
                                onSelection = { action, start, end, selectedText ->
                                    if (action == "dictionary") {
                                        // A dictionary lookup only records the selected word. It
                                        // creates no entry.
                                        dictionaryWordState.value = selectedText
                                    } else {
                                        // The selection becomes an entry in the current chapter
                                        // with its character range and text, and the action string
                                        // is used as the entry kind.
                                        val selection =
                                            NewEntry(action, chapterState.intValue, start, end, selectedText)
                                        // Highlights are saved at once with an empty second
                                        // argument. Every other action goes to draftState to be
                                        // completed elsewhere.
                                        if (action == "highlight") {
                                            // Adds the highlight directly, so no draft dialog
                                            // opens for it.
                                            onAdd(selection, "")
                                        } else {
                                            // Stores the selection as a draft for later
                                            // completion.
                                            draftState.value = selection
                                        }
                                    }
                                },
                                onToggleTools = {
                                    focusState.value = !focusState.value
                                },
                                onFootnote = { reference ->
                                    footnoteState.value = reference
                                },
                                onBoundary = { direction ->
                                    stopForNavigation(
                                        book,
                                        context,
                                        manualPaceTurnState,
                                        paceTrackerState,
                                        speechDetachedState
                                    )
                                    fragmentState.value = ""
                                    if (
                                        direction > 0 &&
                                        chapterState.intValue < document.chapters.lastIndex
                                    ) {
                                        // Crossing the end of a page run moves forward one
                                        // chapter, starting at offset 0. On the last chapter
                                        // nothing moves, but the fragment has still been cleared
                                        // above.
                                        chapterState.intValue = chapterState.intValue + 1
                                        // A forward move starts the new chapter at its first
                                        // character.
                                        anchorState.intValue = 0
                                    } else if (direction < 0 && chapterState.intValue > 0) {
                                        // Crossing the start moves back one chapter. On the first
                                        // chapter nothing happens.
                                        chapterState.intValue = chapterState.intValue - 1
                                        // The previous chapter gets the largest possible anchor
                                        // instead of 0, so the reader is asked for its far end
                                        // rather than its opening.
                                        anchorState.intValue = Int.MAX_VALUE
                                    }
                                },
                                onManualTurn = {
                                    stopForNavigation(
                                        book,
                                        context,
                                        manualPaceTurnState,
                                        paceTrackerState,
                                        speechDetachedState,
                                        false
                                    )
                                    manualPaceTurnState.value = currentPaceActiveState.value
                                },
                                onBrightnessDelta = brightnessDelta,
                                modifier = Modifier.fillMaxSize(),
                            )
                        }
                        // In spread mode, a 28dp gradient strip down the centre of the page area
                        // draws a spine shadow. Its darkest stop is stronger in the "night" theme
                        // (alpha .24 against .045).
                        if (spread == 2) {
                            Box(
                                modifier =
                                    Modifier
                                        .align(Alignment.Center)
                                        .fillMaxHeight()
                                        .width(28.dp)
                                        .background(
                                            Brush.horizontalGradient(
                                                listOf(
                                                    Color.Transparent,
                                                    Color.Black.copy(
                                                        alpha = if (settings.theme == "night") .24f else .045f
                                                    ),
                                                    Color.Black.copy(alpha = .08f),
                                                    Color.Transparent,
                                                )
                                            )
                                        ),
                            )
                        }
                    }
                    // Phone controls: a navigation bar with a slider, then an action bar. Both are
                    // hidden in focus mode.
                    if (!(focusState.value) && phone) {
                        // The slider keeps its own value while it is dragged and is reset to the
                        // current page whenever the book, chapter or page changes. Dragging
                        // therefore moves nothing until the drag ends.
                        val sliderState = remember(book.id, chapterState.intValue, currentPage) {
                            mutableFloatStateOf(if (pdf) chapterState.intValue.toFloat() else currentPage.toFloat())
                        }
                        // The slider's top value is the last page index. It can be 0 or negative
                        // for a one-page or empty book before PhoneReaderNavigation receives it.
                        val sliderMax = if (pdf) pdfCount - 1 else richCountState.intValue - 1
                        // Shows one-based page numbers. For an EPUB the count is per chapter,
                        // taken from the reader's last report.
                        val pageLabel =
                            if (pdf) {
                                "${chapterState.intValue + 1} / $pdfCount"
                            } else {
                                "${currentPage + 1} / ${richCountState.intValue}"
                            }
                        // A nullable composable slot that holds a next-book button only when
                        // showNextBook is true. Tapping it asks for confirmation through
                        // nextBookConfirmationState rather than opening the book.
                        val nextBookButton: (@Composable () -> Unit)? =
                            if (showNextBook) {
                                {
                                    TextButton(onClick = { nextBookConfirmationState.value = true }) {
                                        Text("Sonraki kitap")
                                    }
                                }
                            } else {
                                null
                            }
                        // Arguments are positional: label, progress, slider value, slider max,
                        // enabled flag, back and forward availability, settings, then the
                        // previous, next, slider-change and slider-commit handlers, and the
                        // optional next-book slot.
                        PhoneReaderNavigation(
                            pageLabel,
                            progress,
                            sliderState.floatValue,
                            sliderMax,
                            !paginating,
                            canGoPrevious,
                            canGoNext,
                            settings,
                            {
                                // Goes back one page or one spread through the shared helper.
                                previousPage(
                                    pdf,
                                    paginating,
                                    spread,
                                    richController,
                                    book,
                                    context,
                                    manualPaceTurnState,
                                    paceTrackerState,
                                    speechDetachedState,
                                    currentPaceActiveState,
                                    chapterState
                                )
                            },
                            {
                                // Goes forward one page or one spread through the shared helper.
                                nextPage(
                                    pdf,
                                    paginating,
                                    spread,
                                    pdfCount,
                                    richController,
                                    book,
                                    context,
                                    manualPaceTurnState,
                                    paceTrackerState,
                                    speechDetachedState,
                                    currentPaceActiveState,
                                    chapterState
                                )
                            },
                            { value -> sliderState.floatValue = value },
                            {
                                // The jump is applied only when the drag ends, after
                                // stopForNavigation has run.
                                stopForNavigation(
                                    book,
                                    context,
                                    manualPaceTurnState,
                                    paceTrackerState,
                                    speechDetachedState
                                )
                                // The float slider value is truncated, so 4.9 lands on page index
                                // 4.
                                if (pdf) {
                                    chapterState.intValue = sliderState.floatValue.toInt()
                                } else {
                                    // An EPUB jump stays inside the current chapter, because the
                                    // controller is given a page index of that chapter.
                                    richController.goToPage(sliderState.floatValue.toInt())
                                }
                            },
                            nextBookButton,
                        )
                        // Shows the action bar with flags for the contents panel and the speech
                        // sheet, plus callbacks that open contents, settings and speech by setting
                        // their states.
                        PhoneReaderActions(
                            pdf,
                            settings,
                            estimateLabel,
                            panelState.value == "contents",
                            speechOpenState.value,
                            { panelState.value = "contents" },
                            { settingsOpenState.value = true },
                            { speechOpenState.value = true },
                        )
                    }
                    // The desktop and tablet control row: previous arrow, page label, slider,
                    // percentage, then either the next arrow or the next-book button.
                    if (!(focusState.value) && !phone) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(14.dp),
                            modifier = Modifier.fillMaxWidth().height(controlHeight).padding(horizontal = sideGap),
                        ) {
                            // The button's enabled flag follows canGoPrevious, and the helper
                            // ignores an EPUB that is still paginating as a second check.
                            IconButton(
                                onClick = {
                                    previousPage(
                                        pdf,
                                        paginating,
                                        spread,
                                        richController,
                                        book,
                                        context,
                                        manualPaceTurnState,
                                        paceTrackerState,
                                        speechDetachedState,
                                        currentPaceActiveState,
                                        chapterState
                                    )
                                },
                                enabled = canGoPrevious,
                            ) {
                                // A disabled arrow is dimmed to alpha .25 rather than hidden.
                                Icon(
                                    Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                                    contentDescription = "Önceki sayfa",
                                    tint = settings.textColor.copy(alpha = if (canGoPrevious) .8f else .25f),
                                )
                            }
                            if (!(focusState.value)) {
                                // In a spread the label shows the page range when a second page
                                // exists. For example, index 4 of 10 gives "5–6 / 10", while index
                                // 9 gives just "10 / 10".
                                val pageLabel =
                                    if (pdf) {
                                        val secondPage =
                                            if (spread == 2 && chapterState.intValue + 1 < pdfCount) {
                                                "–${chapterState.intValue + 2}"
                                            } else {
                                                ""
                                            }
                                        "${chapterState.intValue + 1}$secondPage / $pdfCount"
                                    } else {
                                        val secondPage =
                                            if (spread == 2 && currentPage + 1 < richCountState.intValue) {
                                                "–${currentPage + 2}"
                                            } else {
                                                ""
                                            }
                                        "${currentPage + 1}$secondPage / ${richCountState.intValue}"
                                    }
                                Text(
                                    pageLabel,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = settings.textColor.copy(alpha = .65f),
                                )
                                // Plays the same role as the phone slider's state: it is a local
                                // drag value, reset when the book, chapter or page changes.
                                val sliderState = remember(book.id, chapterState.intValue, currentPage) {
                                    mutableFloatStateOf(if (pdf) chapterState.intValue.toFloat() else currentPage.toFloat())
                                }
                                val sliderMax = if (pdf) pdfCount - 1 else richCountState.intValue - 1
                                // The slider is enabled only when there are at least two pages and
                                // pagination has finished. The range is kept at least 0 to 1, so a
                                // one-page count does not produce an empty range.
                                Slider(
                                    value = sliderState.floatValue,
                                    onValueChange = { value -> sliderState.floatValue = value },
                                    modifier = Modifier.weight(1f),
                                    enabled = sliderMax > 0 && !paginating,
                                    valueRange = 0f..sliderMax.coerceAtLeast(1).toFloat(),
                                    onValueChangeFinished = {
                                        stopForNavigation(
                                            book,
                                            context,
                                            manualPaceTurnState,
                                            paceTrackerState,
                                            speechDetachedState
                                        )
                                        if (pdf) {
                                            // For a PDF the jump sets the page index directly.
                                            chapterState.intValue = sliderState.floatValue.toInt()
                                        } else {
                                            // For an EPUB the jump is a page index within the
                                            // current chapter.
                                            richController.goToPage(sliderState.floatValue.toInt())
                                        }
                                    },
                                    colors =
                                        SliderDefaults.colors(
                                            thumbColor = forest,
                                            activeTrackColor = forest,
                                            inactiveTrackColor = settings.textColor.copy(alpha = .10f),
                                        ),
                                )
                                // Shows the whole-book progress as a truncated percent. For
                                // example, 0.257 shows as 25.
                                Text(
                                    "%${(progress * 100).toInt()}",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = settings.textColor.copy(alpha = .65f),
                                )
                            } else {
                                Spacer(Modifier.weight(1f))
                                Text(
                                    "Calrelix",
                                    color = settings.textColor.copy(alpha = .35f),
                                    fontFamily = FontFamily.Serif,
                                )
                                Spacer(Modifier.weight(1f))
                            }
                            // At the end of the book this button takes the place of the next
                            // arrow. It has a 48dp minimum touch height and its own content
                            // description.
                            if (showNextBook) {
                                TextButton(
                                    onClick = { nextBookConfirmationState.value = true },
                                    modifier =
                                        Modifier
                                            .heightIn(min = 48.dp)
                                            .semantics { contentDescription = "Sonraki kitap" },
                                ) {
                                    Text("Sonraki kitap")
                                }
                            } else {
                                // Goes forward through the shared helper and is enabled only when
                                // canGoNext is true.
                                IconButton(
                                    onClick = {
                                        nextPage(
                                            pdf,
                                            paginating,
                                            spread,
                                            pdfCount,
                                            richController,
                                            book,
                                            context,
                                            manualPaceTurnState,
                                            paceTrackerState,
                                            speechDetachedState,
                                            currentPaceActiveState,
                                            chapterState
                                        )
                                    },
                                    enabled = canGoNext,
                                ) {
                                    Icon(
                                        Icons.AutoMirrored.Filled.KeyboardArrowRight,
                                        contentDescription = "Sonraki sayfa",
                                        tint = settings.textColor.copy(alpha = if (canGoNext) .8f else .25f),
                                    )
                                }
                            }
                        }
                    }
                }
                // The wide layout hosts the panel beside the page, sized to the panelWidth taken
                // from the content width above. The dialog branches below cover phones and
                // narrower tablets, so at most one host is shown.
                if (panelOpen && wide) {
                    ReaderPanel(
                        panelState.value,
                        book,
                        document,
                        pdfCount,
                        books,
                        entries,
                        { panelState.value = "" },
                        { chapter, offset, fragment ->
                            stopForNavigation(
                                book,
                                context,
                                manualPaceTurnState,
                                paceTrackerState,
                                speechDetachedState
                            )
                            // Panel navigation sets chapter, anchor and fragment together and then
                            // closes the panel. The fragment effect above then runs for the new
                            // chapter.
                            chapterState.intValue = chapter
                            anchorState.intValue = offset
                            fragmentState.value = fragment
                            panelState.value = ""
                        },
                        { kind ->
                            draftState.value =
                                NewEntry(
                                    kind,
                                    chapterState.intValue,
                                    if (pdf) 0 else anchorState.intValue,
                                    if (!pdf) anchorState.intValue else 0,
                                    ""
                                )
                        },
                        onRemove,
                        onEdit,
                        onOpenOther,
                        onExport,
                        Modifier.width(panelWidth).fillMaxHeight()
                    )
                }
        }
        // Phones show the panel as a full-screen dialog. Turning off usePlatformDefaultWidth lets
        // it fill the width, and dismissing it clears panelState.
        if (panelState.value.isNotEmpty() && phone) {
            Dialog(
                onDismissRequest = { panelState.value = "" },
                properties = DialogProperties(usePlatformDefaultWidth = false)
            ) {
                ReaderPanel(
                    panelState.value,
                    book,
                    document,
                    pdfCount,
                    books,
                    entries,
                    { panelState.value = "" },
                    { chapter, offset, fragment ->
                        stopForNavigation(
                            book,
                            context,
                            manualPaceTurnState,
                            paceTrackerState,
                            speechDetachedState
                        )
                        chapterState.intValue = chapter
                        anchorState.intValue = offset
                        fragmentState.value = fragment
                        panelState.value = ""
                    },
                    { kind ->
                        draftState.value =
                            NewEntry(kind, chapterState.intValue, anchorState.intValue, anchorState.intValue, "")
                    },
                    onRemove,
                    onEdit,
                    onOpenOther,
                    onExport,
                    Modifier.fillMaxSize()
                )
            }
        }
        // Non-phone screens narrower than 950dp show the panel in an alert dialog with no confirm
        // button, sized to 92% width and 86% height. Dismissing it clears panelState.
        if (panelState.value.isNotEmpty() && !wide && !phone) {
            AlertDialog(
                onDismissRequest = { panelState.value = "" },
                confirmButton = {},
                text = {
                    ReaderPanel(
                        panelState.value,
                        book,
                        document,
                        pdfCount,
                        books,
                        entries,
                        { panelState.value = "" },
                        { chapter, offset, fragment ->
                            stopForNavigation(
                                book,
                                context,
                                manualPaceTurnState,
                                paceTrackerState,
                                speechDetachedState
                            )
                            chapterState.intValue = chapter
                            anchorState.intValue = offset
                            fragmentState.value = fragment
                            panelState.value = ""
                        },
                        { kind ->
                            draftState.value =
                                NewEntry(kind, chapterState.intValue, anchorState.intValue, anchorState.intValue, "")
                        },
                        onRemove,
                        onEdit,
                        onOpenOther,
                        onExport,
                        Modifier.fillMaxWidth(.92f).fillMaxHeight(.86f)
                    )
                },
            )
        }
    }

}

/**
 * Moves forward one page or one spread. It is used by the phone and desktop next controls.
 */
internal fun nextPage(
    pdf: Boolean,
    paginating: Boolean,
    spread: Int,
    pdfCount: Int,
    richController: RichReaderController,
    book: Book,
    context: Context,
    manualPaceTurnState: MutableState<Boolean>,
    paceTrackerState: MutableState<ReadingPaceTracker>,
    speechDetachedState: MutableState<Boolean>,
    currentPaceActiveState: State<Boolean>,
    chapterState: MutableIntState,
) {
                        // Does nothing while an EPUB is still paginating. PDFs always pass.
                        if (pdf || !paginating) {
                            stopForNavigation(
                                book,
                                context,
                                manualPaceTurnState,
                                paceTrackerState,
                                speechDetachedState,
                                false
                            )
                            // Set after stopForNavigation, which receives the same state, so the
                            // value left is whether pacing is active. The next onLocation report
                            // then commits the pace for this turn.
                            manualPaceTurnState.value = currentPaceActiveState.value
                            if (pdf) {
                                // Advances by the spread and is capped at the last page. For
                                // example, index 8 with a spread of 2 and 10 pages gives 10, which
                                // is capped to 9.
                                chapterState.intValue = (chapterState.intValue + spread).coerceAtMost(pdfCount - 1)
                            } else {
                                // For an EPUB the controller turns the page. The reader reports
                                // the result through onLocation or onBoundary.
                                richController.next()
                            }
                        }
}

/**
 * Moves back one page or one spread, mirroring nextPage.
 */
internal fun previousPage(
    pdf: Boolean,
    paginating: Boolean,
    spread: Int,
    richController: RichReaderController,
    book: Book,
    context: Context,
    manualPaceTurnState: MutableState<Boolean>,
    paceTrackerState: MutableState<ReadingPaceTracker>,
    speechDetachedState: MutableState<Boolean>,
    currentPaceActiveState: State<Boolean>,
    chapterState: MutableIntState,
) {
                        // Does nothing while an EPUB is still paginating.
                        if (pdf || !paginating) {
                            stopForNavigation(
                                book,
                                context,
                                manualPaceTurnState,
                                paceTrackerState,
                                speechDetachedState,
                                false
                            )
                            // Set after stopForNavigation, so pacing can commit on the next
                            // location report, as in nextPage.
                            manualPaceTurnState.value = currentPaceActiveState.value
                            if (pdf) {
                                // Steps back by the spread and is floored at the first page. For
                                // example, index 1 with a spread of 2 gives -1, which becomes 0.
                                chapterState.intValue = (chapterState.intValue - spread).coerceAtLeast(0)
                            } else {
                                richController.previous()
                            }
                        }
}
