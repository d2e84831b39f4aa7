/*
 * Turns reading material into on-screen pages. measuredPages splits chapter text into TextPage
 * ranges by laying out candidate text with StaticLayout until it no longer fits the height.
 * EpubPage shows one such range in a selectable TextView, paints the stored highlights that
 * overlap it and reports new selections with chapter-relative offsets. PdfPage renders one PDF
 * page to a bitmap off the main thread and turns touch gestures into zoom, pan, page turns, tool
 * toggling and edge brightness changes. Font size, typeface, line spacing and break settings must
 * match between measuredPages and EpubPage, or measured pages will overflow or leave gaps when
 * shown.
 */
package com.calrelix.reader.ui

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfRenderer
import android.graphics.text.LineBreaker
import android.os.ParcelFileDescriptor
import android.text.Spannable
import android.text.SpannableString
import android.text.StaticLayout
import android.text.TextPaint
import android.text.style.BackgroundColorSpan
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.calrelix.reader.data.ReadingEntry
import com.calrelix.reader.reading.Pagination
import com.calrelix.reader.reading.TextPage
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.abs

/**
 * Pagination.paginate asks the lambda whether each candidate string fits, so the page ranges
 * depend entirely on this layout. The paint and builder options mirror the TextView in EpubPage:
 * no font padding, simple breaking and no hyphenation.
 */
fun measuredPages(text: String, width: Int, height: Int, fontPx: Float, settings: ReaderSettings): List<TextPage> {
    val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = fontPx
        typeface = Typeface.create(if (settings.serif) "serif" else "sans-serif", Typeface.NORMAL)
    }
    // A candidate fits when its laid-out height is at most the target height. A width of zero or
    // less is raised to 1 so the builder always gets a positive width.
    return Pagination.paginate(text) { candidate ->
        StaticLayout.Builder.obtain(candidate, 0, candidate.length, paint, width.coerceAtLeast(1))
            .setIncludePad(false)
            .setLineSpacing(0f, settings.lineSpacing)
            .setBreakStrategy(LineBreaker.BREAK_STRATEGY_SIMPLE)
            .setHyphenationFrequency(StaticLayout.HYPHENATION_FREQUENCY_NONE)
            .build()
            .height <= height
    }
}

@Composable
fun EpubPage(text: String, page: TextPage, settings: ReaderSettings, entries: List<ReadingEntry>, chapter: Int, pageNumber: Int, modifier: Modifier = Modifier, onSelection: (String, Int, Int, String) -> Unit) {
    // The TextView and its selection callback are created once by the factory, so they read these
    // updated states. Without them, selections made after a page change would report offsets from
    // the first page's start.
    val callback by rememberUpdatedState(onSelection)
    val currentStart by rememberUpdatedState(page.start)
    val context = LocalContext.current
    // page.start and page.end must lie within text, or substring throws.
    val displayed = text.substring(page.start, page.end)
    Column(Modifier.then(modifier).background(settings.pageColor), verticalArrangement = Arrangement.Top) {
        AndroidView(
            modifier = Modifier.weight(1f).fillMaxWidth(), factory = {
                TextView(context).apply {
                    setPadding(0, 0, 0, 0)
                    // These break and hyphenation settings match measuredPages, so the view wraps
                    // lines where the measurement did.
                    includeFontPadding = false; setTextIsSelectable(true); breakStrategy = LineBreaker.BREAK_STRATEGY_SIMPLE
                    hyphenationFrequency = StaticLayout.HYPHENATION_FREQUENCY_NONE
                    customSelectionActionModeCallback = object : ActionMode.Callback {
                        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
                            // Items 101 and 102 are the only ids onActionItemClicked acts on.
                            menu.add(0, 101, 0, "Vurgula"); menu.add(0, 102, 1, "Not al"); return true
                        }
                        // Returning false tells the framework the menu was left unchanged.
                        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean = false
                        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
                            if (item.itemId !in listOf(101, 102)) return false
                            // selectionStart can be negative when nothing is selected, so it is
                            // raised to 0. end is kept between start and the text length, so an
                            // empty or reversed selection gives end == start and no callback.
                            // Example: on a page starting at 1200, a selection of 5..12 is
                            // reported as 1205..1212.
                            val start = selectionStart.coerceAtLeast(0)
                            val end = selectionEnd.coerceIn(start, this@apply.text.length)
                            // Offsets are reported relative to the whole chapter text
                            if (end > start) callback(
                                if (item.itemId == 101) "highlight" else "note",
                                currentStart + start, currentStart + end, this@apply.text.subSequence(start, end).toString()
                            )
                            // The action mode is closed after either item, even when nothing was
                            // reported.
                            mode.finish(); return true
                        }
                        override fun onDestroyActionMode(mode: ActionMode) = Unit
                    }
                }
            }, update = { view ->
                view.textSize = settings.fontSize; view.typeface = Typeface.create(if (settings.serif) "serif" else "sans-serif", Typeface.NORMAL)
                view.setTextColor(settings.textColor.toArgb()); view.setLineSpacing(0f, settings.lineSpacing)
                val spannable = SpannableString(displayed)
                entries.filter { it.kind == "highlight" && it.chapter == chapter && it.endOffset > page.start && it.offset < page.end }.forEach {
                    // Highlights that only partly overlap the page are clipped to it. Example: a
                    // highlight at 1150..1220 on a page starting at 1200 becomes a span of 0..20.
                    // The highlight colour depends on whether the theme is night.
                    spannable.setSpan(
                        BackgroundColorSpan(if (settings.theme == "night") 0xFF5D663E.toInt() else 0xFFE8E4AF.toInt()),
                        (it.offset - page.start).coerceIn(0, spannable.length),
                        (it.endOffset - page.start).coerceIn(0, spannable.length),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
                // Keep an active selection intact while the same page is shown
                if (view.text.toString() != displayed || !view.hasSelection()) view.text = spannable
            })
        // Footer with the page number at 45% opacity, outside the weighted text area.
        Box(Modifier.fillMaxWidth().height(30.dp), contentAlignment = Alignment.Center) {
            Text("$pageNumber", color = settings.textColor.copy(.45f), style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
fun PdfPage(path: String, index: Int, settings: ReaderSettings, modifier: Modifier = Modifier, onTurn: (Int) -> Unit = {}, onToggleTools: () -> Unit = {}, turnOnLeft: Boolean = true, turnOnRight: Boolean = true, onBrightnessDelta: (Float) -> Unit = {}) {
    // The pointerInput block restarts only when path, index or the turn flags change. Callbacks
    // and the brightness setting are read through updated states so a running gesture loop sees
    // their latest values.
    val turnCallback by rememberUpdatedState(onTurn)
    val toolsCallback by rememberUpdatedState(onToggleTools)
    val brightnessCallback by rememberUpdatedState(onBrightnessDelta)
    val brightnessEnabled by rememberUpdatedState(settings.edgeBrightness)
    val edgeWidthPx = with(LocalDensity.current) { 32.dp.toPx() }
    // All per-page state is keyed on path and index. Moving to another page clears the bitmap, so
    // the spinner shows again, and resets any error, zoom and pan.
    var bitmap by remember(path, index) { mutableStateOf<Bitmap?>(null) }
    var error by remember(path, index) { mutableStateOf<String?>(null) }
    var scale by remember(path, index) { mutableFloatStateOf(1f) }
    var offsetX by remember(path, index) { mutableFloatStateOf(0f) }
    var offsetY by remember(path, index) { mutableFloatStateOf(0f) }
    // Loading runs again whenever path or index changes. Any exception, including a file that
    // cannot be opened, becomes the error text shown instead of the page.
    LaunchedEffect(path, index) {
        try {
            bitmap = withContext(Dispatchers.IO) {
                // The index is clamped into 0..pageCount-1. For a document with no pages that
                // range is invalid, and the exception raised ends in the error branch.
                ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor -> PdfRenderer(descriptor).use { renderer ->
                    renderer.openPage(index.coerceIn(0, renderer.pageCount - 1)).use { pdfPage ->
                        val width = 1400; val height = (width.toFloat() * pdfPage.height / pdfPage.width).toInt().coerceIn(1, 2800)
                        // The width is fixed at 1400 px and the height follows the page's aspect
                        // ratio, capped at 2800. Example: a 612x792 page gives 1400x1811.
                        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
                            // The bitmap is filled white first, so page areas the PDF leaves
                            // unpainted show as white rather than transparent.
                            eraseColor(Color.WHITE)
                            pdfPage.render(this, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                        }
                    }
                } }
            }
        } catch (exception: Exception) { error = "Bu sayfa açılamadı. ${exception.localizedMessage.orEmpty()}" }
    }
    Box(
        modifier.background(settings.pageColor).clipToBounds().pointerInput(path, index, turnOnLeft, turnOnRight) {
            awaitEachGesture {
                // Each gesture starts with fresh flags. multiTouch also becomes true once a drag
                // is consumed or brightness starts, which later blocks the tap branch. An edge
                // brightness drag is only considered when the page is not zoomed beyond 1.01.
                val down = awaitFirstDown(); var total = Offset.Zero; var zoomed = false; var brightnessMode = false; var didBrightness = false; var multiTouch = false
                // A vertical drag starting at the left edge adjusts brightness instead of turning pages
                val startedAtLeftEdge = turnOnLeft && brightnessEnabled && down.position.x < edgeWidthPx && scale <= 1.01f
                do {
                    val event = awaitPointerEvent(); val pan = event.calculatePan(); val zoom = event.calculateZoom(); val touches = event.changes.count { it.pressed }
                    // Two or more pressed pointers, or an already zoomed page, send every event to
                    // zoom and pan.
                    if (touches > 1 || scale > 1.01f) {
                        brightnessMode = false; zoomed = true; run {
                            // Scale is kept between 1 and 4. Pan is limited to half the extra
                            // size. Example: a width of 1000 at scale 2 allows offsetX from -500
                            // to 500, and at scale 1 the bounds are 0, so the image snaps back to
                            // centre.
                            scale = (scale * zoom).coerceIn(1f, 4f); val bound = ((size.width * (scale - 1f)) / 2f); val verticalBound = ((size.height * (scale - 1f)) / 2f)
                            offsetX = (offsetX + pan.x).coerceIn(-bound, bound); offsetY = (offsetY + pan.y).coerceIn(-verticalBound, verticalBound); event.changes.forEach { it.consume() }
                        }
                    } else {
                        // Single-finger movement accumulates for the swipe and tap decisions made
                        // after release.
                        total += pan
                        // Brightness mode starts once vertical travel exceeds twice the touch slop
                        // and is 1.5 times the horizontal travel. The first call sends the whole
                        // travel so far as a fraction of the height. Example: an upward drag of
                        // 200 px on a 2000 px box sends +0.1. Setting multiTouch stops this branch
                        // from firing again.
                        if (!zoomed && startedAtLeftEdge && !multiTouch && abs(total.y) > viewConfiguration.touchSlop * 2f && abs(total.y) > abs(total.x) * 1.5f) {
                            brightnessMode = true; didBrightness = true; multiTouch = true; brightnessCallback(-total.y / size.height)
                        } else if (brightnessMode && brightnessEnabled) {
                            // After brightness mode starts, each event adds only its own vertical
                            // movement.
                            brightnessCallback(-pan.y / size.height)
                        }
                        // Consuming the events once the drag passes the slop stops other handlers
                        // from seeing the swipe.
                        if (brightnessMode || abs(total.x) > viewConfiguration.touchSlop) { event.changes.forEach { it.consume() }; multiTouch = true }
                    }
                } while (event.changes.any { it.pressed })
                // Swipes turn pages; taps near the edges turn pages, elsewhere they toggle the tools
                if (!zoomed && !didBrightness) when {
                    // A mostly horizontal swipe longer than 12% of the width turns the page. A
                    // leftward swipe (negative x) moves forward by 1. Example: on a 1000 px box, a
                    // -150 px swipe gives +1.
                    abs(total.x) > size.width * .12f && abs(total.x) > abs(total.y) -> turnCallback(if (total.x < 0) 1 else -1)
                    // A tap is a gesture that never became a consumed drag and moved vertically
                    // less than the touch slop.
                    !multiTouch && abs(total.y) < viewConfiguration.touchSlop -> when {
                        // The left 18% and right 18% of the box are turn zones when enabled. The
                        // middle toggles the tools.
                        turnOnLeft && down.position.x < size.width * .18f -> turnCallback(-1)
                        turnOnRight && down.position.x > size.width * .82f -> turnCallback(1)
                        else -> toolsCallback()
                    }
                }
            }
        }, contentAlignment = Alignment.Center
    ) {
        // The bitmap is drawn if loaded, otherwise the error text, otherwise a spinner. Zoom and
        // pan are applied in graphicsLayer, so the page is never rendered again, and zooming
        // enlarges the fixed-size bitmap.
        bitmap?.let {
            Image(
                bitmap = it.asImageBitmap(), contentDescription = "PDF sayfa ${index + 1}",
                modifier = Modifier.fillMaxSize().padding(10.dp).graphicsLayer { scaleX = scale; scaleY = scale; translationX = offsetX; translationY = offsetY },
                contentScale = ContentScale.Fit
            )
        } ?: error?.let { Text(it, Modifier.padding(20.dp), color = settings.textColor) } ?: CircularProgressIndicator(Modifier.size(28.dp), color = forest)
    }
}
