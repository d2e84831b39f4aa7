/*
 * Draws one spread of the reader as a row of equally weighted, full-height columns, one per page
 * starting at baseChapter. A column whose page exists gets a PdfPage whose turn callback routes
 * into nextPage or previousPage together with the shared pace, speech and chapter state, and whose
 * tap toggles the controls. Columns beyond pageCount get a faded end marker so the spread keeps
 * its width.
 */
package com.calrelix.reader.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import com.calrelix.reader.data.Book
import com.calrelix.reader.reading.ReadingPaceTracker

@Composable
internal fun ReaderSpreadRow(
    baseChapter: Int,
    columnCount: Int,
    pageCount: Int,
    book: Book,
    settings: ReaderSettings,
    isPdf: Boolean,
    isPaginating: Boolean,
    paceCommandTurn: MutableState<Boolean>,
    readingPaceTracker: MutableState<ReadingPaceTracker>,
    speechDetachedFromPace: MutableState<Boolean>,
    context: Context,
    paceReadingActive: State<Boolean>,
    chapterIndex: MutableIntState,
    readerController: RichReaderController,
    controlsVisible: MutableState<Boolean>,
    onBrightnessScrub: (Float) -> Unit,
    readerSettings: ReaderSettings
) {
    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        for (col in 0 until columnCount) {
            // Pages are numbered consecutively across columns: with baseChapter 4 and columnCount
            // 2 the row asks for pages 4 and 5.
            val pageIndex = baseChapter + col
            // If pageCount is 5, page 5 fails this check and its column falls to the marker below.
            if (pageIndex < pageCount) {
                // The two booleans mark the first and last column; with a single column both are
                // true.
                PdfPage(
                    book.filePath,
                    pageIndex,
                    settings,
                    Modifier.weight(1f).fillMaxHeight(),
                    { delta ->
                        // A positive direction turns forward, anything else turns back
                        if (delta > 0) {
                            // Only the forward turn is given pageCount, which previousPage does
                            // not take.
                            nextPage(isPdf, isPaginating, columnCount, pageCount, readerController, book, context, paceCommandTurn, readingPaceTracker, speechDetachedFromPace, paceReadingActive, chapterIndex)
                        } else {
                            previousPage(isPdf, isPaginating, columnCount, readerController, book, context, paceCommandTurn, readingPaceTracker, speechDetachedFromPace, paceReadingActive, chapterIndex)
                        }
                    },
                    { controlsVisible.value = !controlsVisible.value },
                    col == 0,
                    col == columnCount - 1,
                    onBrightnessScrub
                )
            } else {
                // Columns past the last page show an end-of-chapter marker
                Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.Center) {
                    // Alpha 0.3 dims the text colour from readerSettings so the marker stays
                    // faint.
                    Text("Bölümün sonu", color = readerSettings.textColor.copy(alpha = 0.3f), fontFamily = FontFamily.Serif)
                }
            }
        }
    }
}
