/*
 * Shows the reader panel across the whole screen and connects its callbacks to reader state owned
 * by the caller. A jump from the panel calls stopForNavigation first, then writes chapter, anchor
 * and fragment and clears panel. Starting an entry stores a NewEntry built from the current
 * chapter and anchor in draft. The remove, edit, open-other and export callbacks pass straight
 * through to the caller.
 */
package com.calrelix.reader.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.calrelix.reader.data.Book
import com.calrelix.reader.data.EpubDocument
import com.calrelix.reader.data.ReadingEntry
import com.calrelix.reader.reading.ReadingPaceTracker

@Composable
private fun FullReaderPanel(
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
    // stopForNavigation runs before chapter and anchor change, so it still receives the book and
    // pace state of the position being left. The modifier fills the screen, paints canvas behind
    // the panel and pads for system bars and the keyboard, and showClose is true here.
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
            .fillMaxSize()
            .background(canvas)
            .safeDrawingPadding()
            .imePadding(),
        showClose = true
    )
}
