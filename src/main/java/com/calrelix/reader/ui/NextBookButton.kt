/*
 * Renders a button that leaves the current book and opens a given next book.
 */
package com.calrelix.reader.ui

import android.content.Context
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calrelix.reader.data.Book
import com.calrelix.reader.reading.ReadingPaceTracker

@Composable
internal fun NextBookButton(
    nextBookConfirmation: MutableState<Boolean>,
    manualPaceTurn: MutableState<Boolean>,
    paceTracker: MutableState<ReadingPaceTracker>,
    book: Book,
    speechDetached: MutableState<Boolean>,
    context: Context,
    onOpenNext: (Book) -> Unit,
    target: Book
) {
    // On click the confirmation flag is cleared first and stopForNavigation runs with the current
    // book. Only then does onOpenNext receive target, so stopForNavigation is handed the book
    // being left, not target.
    TextButton(
        onClick = {
            nextBookConfirmation.value = false
            stopForNavigation(book, context, manualPaceTurn, paceTracker, speechDetached)
            onOpenNext(target)
        },
        modifier = Modifier.heightIn(min = 48.dp)
    ) {
        Text("Sonraki kitabı aç")
    }
}
