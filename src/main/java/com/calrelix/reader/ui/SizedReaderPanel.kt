/*
 * Shows the same reader panel as FullReaderPanel, but inside a bounded box and without a close
 * button. Its jump callback calls stopForNavigation, then moves chapter, anchor and fragment and
 * resets panel to an empty string. Starting an entry writes a NewEntry built from the current
 * chapter and anchor into draft.
 */
package com.calrelix.reader.ui

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calrelix.reader.data.Book
import com.calrelix.reader.data.EpubDocument
import com.calrelix.reader.data.ReadingEntry
import com.calrelix.reader.reading.ReadingPaceTracker

@Composable
private fun SizedReaderPanel(
    book: Book,
    document: EpubDocument?,
    pdfCount: Int,
    books: List<Book>,
    entries: List<ReadingEntry>,
    panel: MutableState<String>,
    manualPaceTurn: MutableState<Boolean>,
    paceTracker: MutableState<ReadingPaceTracker>,
    speechDetached: MutableState<Boolean>,
    context: Context,
    chapter: MutableIntState,
    anchor: MutableIntState,
    onRemove: (ReadingEntry) -> Unit,
    onEdit: (ReadingEntry) -> Unit,
    onOpenOther: (Book) -> Unit,
    onExport: () -> Unit,
    fragment: MutableState<String?>,
    draft: MutableState<NewEntry?>
) {
    // NewEntry gets the current anchor as both its third and fourth arguments and an empty string
    // last. The panel spans the full width with its height held between 240 and 550 dp, and unlike
    // FullReaderPanel it adds no safe-drawing or keyboard padding and no background.
    ReaderPanel(
        panel = panel.value,
        book = book,
        document = document,
        pdfCount = pdfCount,
        books = books,
        entries = entries,
        onClose = { panel.value = "" },
        onJump = { index, targetAnchor, targetFragment ->
            stopForNavigation(book, context, manualPaceTurn, paceTracker, speechDetached)
            chapter.intValue = index
            anchor.intValue = targetAnchor
            fragment.value = targetFragment
            panel.value = ""
        },
        onStartEntry = { type -> draft.value = NewEntry(type, chapter.intValue, anchor.intValue, anchor.intValue, "") },
        onRemove = onRemove,
        onEdit = onEdit,
        onOpenOther = onOpenOther,
        onExport = onExport,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 240.dp, max = 550.dp),
        showClose = false
    )
}
