/*
 * Hosts a RichReaderWebView inside Compose, relays its events to the caller's lambdas, and sends
 * the current document, chapter, anchor, spread, settings and entries into it through show. Each
 * event goes through a State holder, so the view keeps the listeners it got at creation yet always
 * calls the newest lambda. When the file path or controller changes, the old view is detached from
 * the controller and disposed. A fresh AndroidView then builds a new view and attaches it to the
 * controller.
 */
package com.calrelix.reader.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.calrelix.reader.data.Book
import com.calrelix.reader.data.EpubDocument
import com.calrelix.reader.data.EpubFootnote
import com.calrelix.reader.data.ReadingEntry
import java.io.File

@Composable
fun RichEpubReader(
    book: Book,
    document: EpubDocument,
    chapter: Int,
    anchor: Int,
    spread: Boolean,
    settings: ReaderSettings,
    entries: List<ReadingEntry>,
    controller: RichReaderController,
    onLocation: (Int, Int, Int, Int) -> Unit,
    onChapter: (Int, String) -> Unit,
    onSelection: (String, Int, Int, String) -> Unit,
    onToggleTools: () -> Unit,
    onBoundary: (Int) -> Unit,
    modifier: Modifier = Modifier,
    onFootnote: (EpubFootnote) -> Unit = {},
    onBrightnessDelta: (Float) -> Unit = {},
    onManualTurn: () -> Unit = {},
) {
    // Wrapping each callback in State keeps the factory's remember keys stable when a caller
    // passes a new lambda; the view reads value only at call time.
    val location = rememberUpdatedState(onLocation)
    val chapterLink = rememberUpdatedState(onChapter)
    val selection = rememberUpdatedState(onSelection)
    val toggle = rememberUpdatedState(onToggleTools)
    val boundary = rememberUpdatedState(onBoundary)
    val footnote = rememberUpdatedState(onFootnote)
    val brightness = rememberUpdatedState(onBrightnessDelta)
    val manualTurn = rememberUpdatedState(onManualTurn)
    // This one-slot holder lets the dispose effect reach the view the factory created, and a new
    // file path or controller gives a new slot, and with it a new view below.
    val view = remember(book.filePath, controller) { arrayOfNulls<RichReaderWebView>(1) }
    // Keyed like the holder, so the old view is disposed exactly when a new slot, and a new view,
    // replaces it.
    DisposableEffect(book.filePath, controller) {
        onDispose {
            view[0]?.let { webView ->
                if (controller.view === webView) controller.view = null
                webView.dispose()
            }
        }
    }
    val factory = remember(
        book,
        view,
        location,
        chapterLink,
        selection,
        toggle,
        boundary,
        footnote,
        brightness,
        manualTurn,
        controller,
    ) {
        // Listeners are set before controller.attach, so any commands that attach replays run with
        // every callback already in place.
        fun(context: Context): RichReaderWebView = RichReaderWebView(context, File(book.filePath)).also { webView ->
            view[0] = webView
            webView.onLocation = { ordinal, page, pages, contentOffset ->
                location.value(ordinal, page, pages, contentOffset)
            }
            webView.onChapter = { ordinal, title -> chapterLink.value(ordinal, title) }
            webView.onSelection = { text, prefix, suffix, selectedChapterTitle ->
                selection.value(text, prefix, suffix, selectedChapterTitle)
            }
            webView.onToggleTools = { toggle.value() }
            webView.onBoundary = { direction -> boundary.value(direction) }
            webView.onFootnote = { target -> footnote.value(target) }
            webView.onBrightnessDelta = { delta -> brightness.value(delta) }
            webView.onManualTurn = { manualTurn.value() }
            controller.attach(webView)
        }
    }
    // The update lambda changes only when a displayed input changes, and that new lambda is what
    // makes AndroidView call show again.
    val update = remember(document, chapter, anchor, spread, settings, entries) {
        fun(webView: RichReaderWebView) = webView.show(document, chapter, anchor, spread, settings, entries)
    }
    // Keying on the holder throws away the old AndroidView when the slot is replaced, so the
    // factory runs again.
    key(view) { AndroidView(factory, modifier, update) }
}
