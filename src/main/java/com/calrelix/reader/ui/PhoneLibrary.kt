/*
 * Draws the phone library screen as a lazy grid: a library header, an optional continue-reading
 * card and caller-supplied content, a search, filter and sort header, an empty state, one tile per
 * filtered book, and a closing spacer. The book lists, query, filter and sort values all come from
 * the caller, and every change goes back through callbacks. The only state kept here is whether
 * search, filters and the sort menu are open, plus one menu flag per tile. Tiles and the continue
 * card read the Book fields id, progress, lastOpened, favorite and format, and pass the book back
 * through onOpen, onFavorite and onDelete.
 */
package com.calrelix.reader.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Favorite
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrelix.reader.data.Book

/**
 * books goes to the header and the empty state, while only filtered becomes tiles. onQuery,
 * onFilter and onSort are passed to the header, and the three book callbacks are bound to each
 * tile's own book.
 */
@Composable
fun PhoneLibrary(books: List<Book>, filtered: List<Book>, recent: Book?, onlyFavorites: Boolean, query: String, onQuery: (String) -> Unit, filter: String, onFilter: (String) -> Unit, sort: String, onSort: (String) -> Unit, onOpen: (Book) -> Unit, onImport: () -> Unit, onFavorite: (Book) -> Unit, onDelete: (Book) -> Unit, extraContent: (@Composable () -> Unit)?) {
    // searchOpen and filtersOpen use rememberSaveable, so they survive configuration changes.
    // sortMenu uses plain remember, so it resets to closed when the activity is recreated.
    val searchOpen = rememberSaveable { mutableStateOf(false) }
    val filtersOpen = rememberSaveable { mutableStateOf(false) }
    val sortMenu = remember { mutableStateOf(false) }
    // Read outside BoxWithConstraints so the column choice can combine the user's font scale with
    // the available width.
    val fontScale = LocalDensity.current.fontScale
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Single column on narrow screens or with large font scaling
        val columns = if (maxWidth < 300.dp || fontScale > 1.25f) 1 else 2
        // maxWidth is the width of the whole box, before the 18dp side padding. For example, 280dp
        // gives 1 column, 360dp at font scale 1.3 gives 1 column, and 360dp at 1.0 gives 2
        // columns.
        LazyVerticalGrid(GridCells.Fixed(columns), modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(start = 18.dp, top = 14.dp, end = 18.dp, bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(18.dp), horizontalArrangement = Arrangement.spacedBy(18.dp)) {
            // GridItemSpan(maxLineSpan) makes each header-type item fill a whole row, whatever the
            // column count.
            item(span = { GridItemSpan(maxLineSpan) }) { libraryHeader(onlyFavorites) }
            // The continue card and extraContent appear only on the unfiltered view, meaning not
            // in favorites mode and with a blank query. Both also need a non-null value.
            if (!onlyFavorites && query.isBlank() && recent != null) item(span = { GridItemSpan(maxLineSpan) }) { PhoneContinueCard(recent, onOpen) }
            if (!onlyFavorites && query.isBlank() && extraContent != null) item(span = { GridItemSpan(maxLineSpan) }) { extraContent() }
            item(span = { GridItemSpan(maxLineSpan) }) { PhoneLibraryHeader(query, onQuery, filter, sort, filtersOpen, searchOpen, onlyFavorites, books, onFilter, sortMenu, onSort) }
            // This item is added alongside the items call below, which adds nothing when the list
            // is empty.
            if (filtered.isEmpty()) item(span = { GridItemSpan(maxLineSpan) }) { emptyLibrary(books, query, onImport) }
            // Keying by id keeps each tile's remembered menu flag with its own book when the list
            // is re-sorted or filtered. Lazy grids reject duplicate keys, so ids must be unique
            // within filtered.
            items(filtered, key = { it.id }) { book -> PhoneBookTile(book, { onOpen(book) }, { onFavorite(book) }, { onDelete(book) }) }
            // Adds 100dp of scrollable space after the last row, on top of the 24dp bottom content
            // padding.
            item(span = { GridItemSpan(maxLineSpan) }) { Spacer(Modifier.height(100.dp)) }
        }
    }
}

@Composable private fun PhoneContinueCard(book: Book, onOpen: (Book) -> Unit) {
    // The whole row is a single button. Its spoken label and its first text line both switch on
    // lastOpened > 0, so a book that was never opened reads as a start rather than a resume.
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(pale).semantics { contentDescription = if (book.lastOpened > 0) "Okumaya devam" else "Kitabı aç" }.clickable(role = androidx.compose.ui.semantics.Role.Button) { onOpen(book) }.padding(14.dp), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
        BookCover(book, Modifier.width(56.dp).height(84.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(if (book.lastOpened > 0) "Kaldığın yerden" else "Okumaya başla", color = forest, style = MaterialTheme.typography.labelMedium)
            Text(book.title, fontSize = 21.sp, fontFamily = FontFamily.Serif, lineHeight = 26.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text(book.author, color = muted, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                LinearProgressIndicator({ book.progress.coerceIn(0f, 1f) }, modifier = Modifier.weight(1f).height(3.dp), color = forest, trackColor = forest.copy(alpha = .12f))
                // toInt truncates, so a progress of 0.996 shows as %99.
                Text("%${(book.progress * 100).toInt()}", color = muted, style = MaterialTheme.typography.labelSmall)
            }
        }
        Icon(Icons.Outlined.ChevronRight, contentDescription = null, Modifier.size(18.dp), tint = forest)
    }
}

/**
 * Each tile stacks the cover with its overlays, the title, the author with an options menu, and a
 * progress line that appears only for books that have been opened.
 */
@Composable private fun PhoneBookTile(book: Book, onOpen: () -> Unit, onFavorite: () -> Unit, onDelete: () -> Unit) {
    // Plain remember is enough here because the grid key ties this flag to the book's id.
    var menu by remember { mutableStateOf(false) }
    Column {
        BoxWithConstraints(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            // The width is capped at 156.4dp (230 × 0.68), and aspectRatio(.68f) then limits the
            // height to 230dp. A 170dp cell gives a 156.4 × 230dp cover, and a 120dp cell gives
            // about 120 × 176.5dp.
            val coverWidth = minOf(maxWidth, 230.dp * .68f)
            Box(Modifier.width(coverWidth).aspectRatio(.68f), contentAlignment = Alignment.TopStart) {
                BookCover(book, Modifier.fillMaxSize().semantics { contentDescription = "${book.title} kitabını aç" }.clickable(role = androidx.compose.ui.semantics.Role.Button, onClick = onOpen))
                // The heart shows only for favorites, at the top end. The format badge always sits
                // bottom-start over the cover.
                if (book.favorite) Icon(Icons.Outlined.Favorite, contentDescription = "Favori", modifier = Modifier.align(Alignment.TopEnd).padding(10.dp).size(18.dp), tint = Color.White)
                Text(book.format, Modifier.align(Alignment.BottomStart).padding(10.dp).background(Color.Black.copy(alpha = .30f), RoundedCornerShape(4.dp)).padding(horizontal = 6.dp, vertical = 3.dp), color = Color.White, fontSize = 10.sp)
            }
        }
        // The title opens the book too. Its 48dp minimum height gives a full touch target even for
        // a one-line title.
        Text(book.title, Modifier.fillMaxWidth().padding(top = 8.dp).heightIn(min = 48.dp).clickable(onClick = onOpen), style = MaterialTheme.typography.titleSmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(book.author, Modifier.weight(1f), color = muted, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Box {
                IconButton(onClick = { menu = true }, modifier = Modifier.size(48.dp)) { Icon(Icons.Outlined.MoreVert, contentDescription = "Kitap seçenekleri") }
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    // Each item closes the menu before calling its callback, so the menu is
                    // dismissed whatever the callback does.
                    DropdownMenuItem(text = { Text(if (book.favorite) "Favoriden çıkar" else "Favoriye ekle") }, onClick = { menu = false; onFavorite() }, leadingIcon = { Icon(Icons.Outlined.Favorite, null) })
                    DropdownMenuItem(text = { Text("Kütüphaneden çıkar") }, onClick = { menu = false; onDelete() }, leadingIcon = { Icon(Icons.Outlined.Delete, null) })
                }
            }
        }
        // lastOpened > 0 is the test for whether the book has been opened. Unopened books show no
        // progress bar or percentage.
        if (book.lastOpened > 0) {
            LinearProgressIndicator({ book.progress.coerceIn(0f, 1f) }, color = forest, trackColor = line, modifier = Modifier.fillMaxWidth().height(2.dp))
            // Anything at or above 0.99 counts as finished. For example, 0.995 shows "Tamamlandı",
            // while 0.985 shows "%98 okundu".
            Text(if (book.progress >= .99f) "Tamamlandı" else "%${(book.progress * 100).toInt()} okundu", color = muted, style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(top = 5.dp))
        }
    }
}
