/*
 * Lays out the home screen as a column of a speech mini-player, a reading-goal card and a group
 * shelf, spaced 12dp apart. It keeps no state of its own. Instead, the widgets' callbacks write
 * into MutableState holders owned by the caller to open the goal sheet, pick a group or open the
 * group editor.
 */
package com.calrelix.reader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.calrelix.reader.data.Book
import com.calrelix.reader.data.BookGroup
import com.calrelix.reader.data.ReadingDay
import com.calrelix.reader.data.ReadingGoalSettings
import com.calrelix.reader.speech.SpeechState
import com.calrelix.reader.ui.BookGroupShelf
import com.calrelix.reader.ui.ReadingGoalCard
import com.calrelix.reader.ui.SpeechMiniPlayer

/**
 * The phone flag is used only to decide whether the goal card shows a back button.
 */
@Composable
internal fun HomeColumnContent(
    phone: Boolean,
    books: List<Book>,
    groups: List<BookGroup>,
    readingDays: List<ReadingDay>,
    goal: ReadingGoalSettings,
    speechState: SpeechState,
    groupError: MutableState<String?>,
    selectedGroupId: MutableState<String?>,
    goalOpen: MutableState<Boolean>,
    editingGroupId: MutableState<String?>,
    groupEditorOpen: MutableState<Boolean>,
    onOpenBook: (Book) -> Unit
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        SpeechMiniPlayer(
            state = speechState,
            // Reopens the book that is currently being read aloud, if it is still in the library
            onOpen = { books.firstOrNull { it.id == speechState.bookId }?.let(onOpenBook) }
        )
        ReadingGoalCard(
            days = readingDays,
            goal = goal,
            onClick = { goalOpen.value = true },
            showBackButton = phone
        )
        // Opening a group stores its id and clears any earlier group error. Creating one sets
        // editingGroupId to null and clears the error before it opens the editor.
        BookGroupShelf(
            groups = groups,
            books = books,
            onOpen = { group ->
                selectedGroupId.value = group.id
                groupError.value = null
            },
            onCreate = {
                editingGroupId.value = null
                groupError.value = null
                groupEditorOpen.value = true
            }
        )
    }
}
