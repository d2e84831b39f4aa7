/*
 * Builds the top of the library grid and the messages shown when it has nothing to list.
 * LibraryScreenItemContent draws the title row, sort dropdown, filter chips and search field, and
 * writes each user choice straight into the MutableState holders it was given, so whoever holds
 * query, sort and filter sees the new values on the next recomposition. sortMenu only records
 * whether the dropdown is open. libraryHeader draws the section heading, and emptyLibrary picks an
 * empty-state message by checking the book list before the query.
 */
package com.calrelix.reader.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.calrelix.reader.data.Book

// Header item of the library grid: title, book count, sort menu, filter chips and search field.
internal class LibraryScreenItemContent(
    private val compact: Boolean,
    private val query: MutableState<String>,
    private val onlyFavorites: Boolean,
    private val books: List<Book>,
    private val sortMenu: MutableState<Boolean>,
    private val sort: MutableState<String>,
    private val filter: MutableState<String>,
) {
    /**
     * Makes an instance callable as a composable. Each recomposition reads the current values of
     * the state holders, so the labels and selections follow changes made anywhere else.
     */
    @Composable
    operator fun invoke(itemScope: LazyGridItemScope) {
        Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = if (onlyFavorites) "Favoriler" else "Kitaplığın",
                    style = MaterialTheme.typography.headlineMedium
                )
                // The count covers the whole books list, not the query or chip result. With 5
                // books of which 2 are favorites, the favorites view shows "2 kitap" and the
                // normal view "5 kitap".
                Text(
                    (if (onlyFavorites) books.count(Book::favorite) else books.size).let {
                        "$it kitap"
                    },
                    Modifier.padding(start = 12.dp, top = 4.dp),
                    muted,
                    style = MaterialTheme.typography.bodySmall
                )
                // The weighted Spacer takes all spare width, which pushes the sort button to the
                // right end of the row.
                Spacer(Modifier.weight(1f))
                // Wrapping the button and the DropdownMenu in one Box anchors the menu to the
                // button's position.
                Box(contentAlignment = Alignment.TopStart) {
                    // A tap only sets the flag. The DropdownMenu below reads it as expanded, and
                    // dismissing or picking an item clears it again.
                    TextButton(onClick = { sortMenu.value = true }) {
                        Text(
                            sort.value,
                            color = forest,
                            style = MaterialTheme.typography.titleSmall
                        )
                        Spacer(Modifier.width(6.dp))
                        Icon(
                            Icons.Rounded.KeyboardArrowDown,
                            null,
                            Modifier.height(18.dp),
                            forest
                        )
                    }
                    DropdownMenu(
                        expanded = sortMenu.value,
                        onDismissRequest = { sortMenu.value = false }) {
                        // The highlight compares the label text with sort.value, so sort must hold
                        // one of the sortLabels strings exactly or no item is highlighted. Picking
                        // an item stores that label and closes the menu in the same click.
                        sortLabels.forEach {
                            DropdownMenuItem(
                                text = {
                                    Text(
                                        it,
                                        color = if (sort.value == it) forest else ink,
                                        style = MaterialTheme.typography.bodyMedium
                                    )
                                },
                                onClick = {
                                    sort.value = it
                                    sortMenu.value = false
                                })
                        }
                    }
                }
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // This row takes the width left over beside the search field and scrolls sideways,
                // so all five chips stay reachable on narrow screens.
                Row(
                    Modifier
                        .weight(1f)
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The filter state stores the chip's label text itself. A value that is not in
                    // this list leaves every chip unselected, and tapping a selected chip sets the
                    // same value again rather than clearing it.
                    listOf("Tümü", "Okumaya devam", "Okuduklarım", "EPUB", "PDF").forEach {
                        FilterChip(
                            selected = filter.value == it,
                            onClick = { filter.value = it },
                            label = {
                                Text(
                                    it,
                                    maxLines = 1,
                                    style = MaterialTheme.typography.titleMedium
                                )
                            },
                            shape = RoundedCornerShape(8.dp),
                            colors = FilterChipDefaults.filterChipColors(
                                selectedContainerColor = forest,
                                selectedLabelColor = Color.White,
                            ),
                            border = FilterChipDefaults.filterChipBorder(
                                enabled = true,
                                selected = filter.value == it,
                                borderColor = line,
                            ),
                        )
                    }
                }
                // On wide layouts the search field sits beside the chips at a fixed 250dp. On
                // compact layouts the full-width field below is used instead. Both edit the same
                // query state and only one is ever shown.
                if (!compact) OutlinedTextField(
                    value = query.value,
                    onValueChange = { query.value = it },
                    modifier = Modifier.width(250.dp),
                    placeholder = { Text("Kitap ara") },
                    leadingIcon = { Icon(Icons.Rounded.Search, null) },
                    singleLine = true,
                    shape = RoundedCornerShape(10.dp),
                    colors = OutlinedTextFieldDefaults.colors(unfocusedBorderColor = line)
                )
            }
            // This compact field spans the full width and keeps the default border colors, unlike
            // the wide field, which uses the line color.
            if (compact) OutlinedTextField(
                value = query.value,
                onValueChange = { query.value = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Kitap ara") },
                leadingIcon = { Icon(Icons.Rounded.Search, null) },
                singleLine = true,
                shape = RoundedCornerShape(10.dp)
            )
        }
    }
}

/** Top of the library grid: the section's heading, with an import button on wide screens. */
@Composable
fun libraryHeader(compact: Boolean, onImport: () -> Unit, onlyFavorites: Boolean) = SectionHeading(
    if (onlyFavorites) "Sevdiğin kitaplar" else "Bugün ne okuyorsun?",
    if (onlyFavorites) "Kalp koyduğun kitaplar burada." else "Kaldığın yerden devam et ya da yeni bir kitap ekle.",
    if (compact) null else ({ OutlinedButton(onImport) { Text("Kitap ekle") } }),
)

/**
 * This overload passes compact = true, so no import button is drawn and the no-op onImport is
 * never reachable.
 */
@Composable
fun libraryHeader(onlyFavorites: Boolean) = libraryHeader(true, {}, onlyFavorites)

/** Shown under the filter bar when no book is left to show. */
@Composable
fun emptyLibrary(books: List<Book>, query: String, onImport: () -> Unit) = when {
    // The order of the branches matters. An empty library wins even when a query is typed, so
    // books empty with query "x" still shows the import prompt.
    books.isEmpty() -> EmptyState("Kitaplığın boş", "Bir EPUB veya PDF kitap ekleyerek başla.") { Button(onImport) { Text("İlk kitabını ekle") } }
    // isNotBlank means a query made only of spaces falls through to the generic filter message,
    // not "Sonuç yok".
    query.isNotBlank() -> EmptyState("Sonuç yok", "“$query” ile eşleşen kitap bulunamadı.", Icons.Rounded.Search)
    else -> EmptyState("Bu görünümde kitap yok", "Başka bir süzgeç seçebilirsin.")
}
