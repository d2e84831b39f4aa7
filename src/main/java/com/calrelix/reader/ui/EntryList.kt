/*
 * Renders reading entries as a spaced, scrollable list keyed by entry id, or an empty-state
 * message when there are none. Removal is two-step: an item's remove request only stores the entry
 * in local state, which opens a confirmation dialog. Confirming calls onRemove with that entry and
 * clears the state, while dismissing or cancelling just clears it. Go and edit actions pass
 * straight through to the caller.
 */
package com.calrelix.reader.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calrelix.reader.data.Book
import com.calrelix.reader.data.ReadingEntry

@Composable
fun EntryList(
    entries: List<ReadingEntry>,
    books: List<Book>,
    onGo: (ReadingEntry) -> Unit,
    onRemove: (ReadingEntry) -> Unit,
    onEdit: (ReadingEntry) -> Unit,
    modifier: Modifier = Modifier
) {
    // A null value means no dialog is shown. The state is held with remember, so it lasts across
    // recompositions but not across configuration changes.
    var pendingRemove by remember { mutableStateOf<ReadingEntry?>(null) }
    if (entries.isEmpty()) {
        EmptyState(
            title = "Henüz bir kayıt yok",
            detail = "Okurken bir yer imi, vurgu veya not ekleyebilirsin.",
            icon = Icons.Outlined.EditNote
        )
    } else {
        LazyColumn(
            modifier = modifier,
            verticalArrangement = Arrangement.spacedBy(12.dp),
            contentPadding = PaddingValues(bottom = 20.dp)
        ) {
            // Keying by id keeps each row's item state tied to its entry when the list changes, so
            // ids must be unique because LazyColumn rejects duplicate keys.
            items(entries, key = { it.id }) { entry ->
                WorkspaceEntryItem(
                    entry = entry,
                    onGo = onGo,
                    onEdit = onEdit,
                    onRequestRemove = { pendingRemove = it },
                    books = books
                )
            }
        }
    }
    // The dialog sits outside the empty/non-empty branch, so it stays open even if the list
    // empties while confirmation is pending.
    pendingRemove?.let { entry ->
        AdaptiveReaderDialog(
            onDismissRequest = { pendingRemove = null },
            title = { Text("Kaydı kaldır") },
            text = { Text("Bu kayıt artık çalışma alanında görünmez; gerekirse bir sonraki içeri aktarmada yeniden eklenebilir.") },
            confirmButton = {
                TextButton({ onRemove(entry); pendingRemove = null }) {
                    Text("Kaldır")
                }
            },
            dismissButton = { TextButton({ pendingRemove = null }) { Text("Vazgeç") } }
        )
    }
}
