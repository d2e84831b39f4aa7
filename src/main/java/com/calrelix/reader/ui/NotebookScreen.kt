/*
 * Shows the reading notebook: a header with an export action, a row of kind filter chips and the
 * filtered entry list. The selected chip's label is kept as local state, turned into an entry
 * kind, and used to filter entries before they are passed to EntryList with the go, remove and
 * edit callbacks.
 */
package com.calrelix.reader.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.calrelix.reader.data.Book
import com.calrelix.reader.data.ReadingEntry

// The notebook screen: its header, the phone or wide layout choice, the
// horizontally scrolling filter chips and the list of entries filtered by the
// chosen chip. EntryList is declared elsewhere in the file.

@Composable
fun NotebookScreen(entries: List<ReadingEntry>, books: List<Book>, onGo: (ReadingEntry) -> Unit, onRemove: (ReadingEntry) -> Unit, onEdit: (ReadingEntry) -> Unit, onExport: () -> Unit) {
    // Holds the selected chip's label rather than a kind; it starts at "Tümü", which maps to an
    // empty kind so every entry shows.
    var filter by remember { mutableStateOf("Tümü") }
    val phone = phoneLayout()
    Column(Modifier.fillMaxSize().padding(horizontal = if (phone) 18.dp else 32.dp, vertical = if (phone) 18.dp else 30.dp)) {
        if (phone) {
            Text("Okuma defterin", Modifier.fillMaxWidth(), style = MaterialTheme.typography.headlineMedium)
            Text("Kitaplardan yanında kalanlar.", color = muted, style = MaterialTheme.typography.bodySmall)
            // Export is disabled while there are no entries, in both the phone and wide headers.
            TextButton(onExport, enabled = entries.isNotEmpty(), content = { ExportText() })
        } else SectionHeading("Okuma defterin", "Kitaplardan yanında kalanlar.") { OutlinedButton(onExport, enabled = entries.isNotEmpty(), content = { ExportText() }) }
        // horizontalScroll lets the five chips run past the screen width on narrow layouts.
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(vertical = 18.dp), Arrangement.spacedBy(8.dp), Alignment.Top) {
            // Only each pair's label is read here; a chip is selected when its label equals
            // filter, and tapping it stores that label.
            listOf("Tümü" to "", "Notlar" to "note", "Vurgular" to "highlight", "Yer imleri" to "bookmark", "Karakterler" to "character").forEach { (l, _) ->
                FilterChip(filter == l, { filter = l }, { Text(l) }, shape = RoundedCornerShape(8.dp))
            }
        }
        // For example, "Vurgular" gives "highlight"; "Tümü" or any unlisted label gives "".
        val kind = when (filter) { "Notlar" -> "note"; "Vurgular" -> "highlight"; "Yer imleri" -> "bookmark"; "Karakterler" -> "character"; else -> "" }
        // An empty kind passes every entry; weight(1f) gives the list the height left below the
        // header and chips.
        EntryList(entries.filter { kind.isEmpty() || it.kind == kind }, books, onGo, onRemove, onEdit, Modifier.weight(1f))
    }
}
