/*
 * Draws the header above a phone library grid: a title with a book count, plus buttons that toggle
 * a search field and a filter and sort row. Whether search, filters and the sort menu are open
 * lives in MutableState objects the caller passes in, so toggling them here changes the caller's
 * state. Query, filter and sort values are never stored here; changes only go out through onQuery,
 * onFilter and onSort. When a panel is closed, a compact chip or button shows a non-default query
 * or filter and sort, and tapping it reopens that panel.
 */
package com.calrelix.reader.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AssistChip
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.calrelix.reader.data.Book

/**
 * Declared on LazyGridItemScope, so it can only be called from inside a lazy grid item's content,
 * where Modifier.weight from the enclosing Row and Column scopes is still used normally.
 */
@Composable
fun LazyGridItemScope.PhoneLibraryHeader(
    query: String,
    onQuery: (String) -> Unit,
    filter: String,
    sort: String,
    filtersOpenState: MutableState<Boolean>,
    searchOpenState: MutableState<Boolean>,
    onlyFavorites: Boolean,
    books: List<Book>,
    onFilter: (String) -> Unit,
    sortMenuState: MutableState<Boolean>,
    onSort: (String) -> Unit
) {
    // These labels are shown as chip text and are also the exact values compared with filter and
    // sent to onFilter; the first one also counts as the default at the summary check below.
    val filters = listOf("Tümü", "Okumaya devam", "Okuduklarım", "EPUB", "PDF")
    // Property delegation reads and writes the caller's MutableState directly, so a toggle here
    // recomposes every reader of that state.
    var filtersOpen by filtersOpenState
    var searchOpen by searchOpenState
    var sortMenu by sortMenuState
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(
                    if (onlyFavorites) "Sevilenler" else "Kitaplığın",
                    style = MaterialTheme.typography.titleLarge
                )
                // Counts every book when onlyFavorites is false, otherwise only favorites; for
                // example, 5 books with 2 favorites shows 2 when onlyFavorites is true.
                Text("${books.count { !onlyFavorites || it.favorite }} kitap", color = muted, style = MaterialTheme.typography.bodySmall)
            }
            IconButton(
                onClick = { searchOpen = !searchOpen },
                modifier = Modifier.size(48.dp)
            ) {
                SearchIcon(query, searchOpen)
            }
            IconButton(
                onClick = { filtersOpen = !filtersOpen },
                modifier = Modifier.size(48.dp)
            ) {
                FilterIcon(filter, filtersOpen)
            }
        }
        // Closed search with a blank or whitespace-only query shows nothing; with a real query a
        // chip keeps it visible and reopens the field.
        if (searchOpen) {
            OutlinedTextField(
                value = query,
                onValueChange = onQuery,
                modifier = Modifier.fillMaxWidth(),
                placeholder = { SearchPlaceholder() },
                leadingIcon = { SearchLeadingIcon() },
                trailingIcon = { ClearQueryIcon(query, onQuery) },
                singleLine = true,
                shape = RoundedCornerShape(10.dp)
            )
        } else if (query.isNotBlank()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                AssistChip(onClick = { searchOpen = true }, label = { ChipLabel(query) }, modifier = Modifier.weight(1f))
                // Sending an empty query makes it blank, so the chip disappears on the next
                // composition.
                IconButton(onClick = { onQuery("") }, modifier = Modifier.size(48.dp)) { ClearIcon() }
            }
        }
        if (filtersOpen) {
            // Horizontal scrolling lets the five chips extend past a narrow screen instead of
            // being squeezed.
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                filters.forEach { label ->
                    FilterChip(
                        selected = filter == label,
                        onClick = { onFilter(label) },
                        label = { FilterChipLabel(label) },
                        modifier = Modifier.heightIn(min = 48.dp),
                        colors = FilterChipDefaults.filterChipColors(selectedContainerColor = forest, selectedLabelColor = Color.White)
                    )
                }
            }
            // The Box gives the DropdownMenu the sort button's position as its anchor.
            Box {
                TextButton(onClick = { sortMenu = true }, modifier = Modifier.heightIn(min = 48.dp)) {
                    SortLabel(sort)
                }
                DropdownMenu(expanded = sortMenu, onDismissRequest = { sortMenu = false }) {
                    // The trailing lambda sets sortMenu to false, which collapses the menu.
                    SortMenuContent(onSort) { sortMenu = false }
                }
            }
        } else if (filter != "Tümü" || sort != "Son eklenen") {
            TextButton(onClick = { filtersOpen = true }, modifier = Modifier.heightIn(min = 48.dp)) {
                FilterSortLabel(filter, sort)
            }
        }
    }
}
