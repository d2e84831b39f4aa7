/*
 * Draws the library as a grid of book tiles, narrowed by a saved search query, a format or
 * reading-state filter and a sort order, all computed from the full book list on each
 * recomposition. A phone layout hands the same data and setter lambdas to PhoneLibrary; other
 * layouts build a lazy grid whose full-width rows come before the tiles. Both layouts route
 * removal through one deleteTarget state, so a single confirmation dialog serves either path.
 * ContinueCard shows the book to resume, and BookTile draws one cover with its menu and progress.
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Favorite
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrelix.reader.data.Book
import java.util.Locale

/** Kitaplık ekranı: arama, filtre ve sıralamayla kitap ızgarası; telefon düzeninde PhoneLibrary kullanılır. */
@Composable
fun LibraryScreen(
    books: List<Book>,
    onlyFavorites: Boolean,
    onOpen: (Book) -> Unit,
    onImport: () -> Unit,
    onFavorite: (Book) -> Unit,
    onDelete: (Book) -> Unit,
    extraContent: (@Composable () -> Unit)? = null,
) {
    // Query, filter and sort use rememberSaveable, so they survive recreation. The State objects
    // themselves are kept because LibraryScreenItemContent receives them directly. The sort menu
    // flag and deleteTarget use plain remember and reset on recreation.
    val queryState = rememberSaveable { mutableStateOf("") }
    var query by queryState
    val filterState = rememberSaveable { mutableStateOf("Tümü") }
    var filter by filterState
    val sortState = rememberSaveable { mutableStateOf("Son eklenen") }
    var sort by sortState
    val sortMenuState = remember { mutableStateOf(false) }
    var deleteTarget by remember { mutableStateOf<Book?>(null) }

    // Both the search text and the titles are lowercased with the Turkish locale, so "I" maps to
    // "ı" and "İ" to "i" on both sides and the two strings compare consistently.
    val trLocale = Locale.forLanguageTag("tr")
    // A book is kept only if it passes all three checks. When onlyFavorites is false, the
    // favourite check is always true.
    val filtered = books.filter { book ->
        val favorite = !onlyFavorites || book.favorite
        // Matching is a substring search over "title author". For example, the query "ali" matches
        // an author named "Ali". A blank query matches every book.
        val matchesQuery = query.isBlank() ||
            "${book.title} ${book.author}".lowercase(trLocale).contains(query.lowercase(trLocale))
        // The strings here must equal the values the filter controls store; any other value,
        // including the default "Tümü", keeps every book. A progress of 0.995 counts as finished.
        // "Okumaya devam" also needs the book to have been opened at least once.
        val matchesFilter = when (filter) {
            "Okuduklarım"    -> book.progress >= .99f
            "Okumaya devam" -> book.lastOpened > 0 && book.progress < .99f
            "PDF"             -> book.format == "PDF"
            "EPUB"            -> book.format == "EPUB"
            else              -> true
        }
        favorite && matchesQuery && matchesFilter
    }.let {
        // Any sort value other than the two named ones orders the list newest-added first, which
        // covers the default "Son eklenen".
        when (sort) {
            "Son okunan" -> it.sortedByDescending { b -> b.lastOpened }
            "Kitap adı"  -> it.sortedBy { b -> b.title.lowercase(trLocale) }
            else              -> it.sortedByDescending { b -> b.addedAt }
        }
    }
    // Takes the most recently opened book from the whole list, ignoring the current filter. If no
    // book has been opened, it falls back to the first book. An empty list gives null, and the
    // continue card is then skipped.
    val recent = books.filter { it.lastOpened > 0 }.maxByOrNull { it.lastOpened } ?: books.firstOrNull()
    val phone = phoneLayout()
    // The phone path receives setters as lambdas instead of State objects. Its delete callback
    // sets deleteTarget, so the dialog below still handles it.
    if (phone) {
        PhoneLibrary(books, filtered, recent, onlyFavorites, query, { query = it }, filter, { filter = it }, sort, { sort = it }, onOpen, onImport, onFavorite, { deleteTarget = it }, extraContent)
    } else {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // Below 600dp of width, every spacing, column minimum and card size switches to its
            // smaller value.
            val compact = maxWidth < 600.dp
            val pad = if (compact) 22.dp else 42.dp
            // Adaptive columns fit as many as possible at the minimum width. For example, 900dp
            // minus 84dp of padding leaves 816dp, and (816+28)/(162+28) gives 4 columns.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(if (compact) 135.dp else 162.dp),
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(pad, 30.dp, pad, 30.dp),
                verticalArrangement = Arrangement.spacedBy(25.dp),
                horizontalArrangement = Arrangement.spacedBy(if (compact) 20.dp else 28.dp),
            ) {
                // Full-width rows appear in a fixed order: header, extra content, continue card,
                // controls, empty message, then the tiles and a closing spacer.
                item(span = { GridItemSpan(maxLineSpan) }) { libraryHeader(compact, onImport, onlyFavorites) }
                // Extra content and the continue card appear only in the unfiltered view, with no
                // favourites-only mode and no search.
                if (!onlyFavorites && query.isBlank() && extraContent != null) item(span = { GridItemSpan(maxLineSpan) }) { extraContent() }
                if (!onlyFavorites && recent != null && query.isBlank()) item(span = { GridItemSpan(maxLineSpan) }) { ContinueCard(recent, compact, onOpen) }
                item(span = { GridItemSpan(maxLineSpan) }) { LibraryScreenItemContent(compact, queryState, onlyFavorites, books, sortMenuState, sortState, filterState)(this) }
                if (filtered.isEmpty()) item(span = { GridItemSpan(maxLineSpan) }) { emptyLibrary(books, query, onImport) }
                // Keying by id keeps each tile's menu state with its book when the sort order
                // changes. Ids must be unique, because the lazy grid rejects duplicate keys.
                items(filtered, key = { it.id }) { book ->
                    BookTile(book, { onOpen(book) }, { onFavorite(book) }, { deleteTarget = book })
                }
                item(span = { GridItemSpan(maxLineSpan) }) { VerticalSpacer(26) }
            }
        }
    }
    // The dialog shows while a book is pending. Confirming calls onDelete and then clears the
    // target; dismissing only clears it. The message tells the user that notes, highlights and
    // bookmarks go but the device file stays.
    deleteTarget?.let { book ->
        if (phone) AdaptiveReaderDialog({ deleteTarget = null }, title = {}, text = { Text("“${book.title}” ve bu kitaba ait notlar, vurgular ve yer imleri Calrelix'tan kaldırılacak. Cihazındaki özgün dosya korunur.") }, confirmButton = { TextButton({ onDelete(book); deleteTarget = null }) { Text("Kaldır") } }, dismissButton = { TextButton({ deleteTarget = null }) { Text("Vazgeç") } })
        else AlertDialog(
        onDismissRequest = { deleteTarget = null },
        confirmButton = { TextButton({ onDelete(book); deleteTarget = null }) { Text("Kaldır") } },
        dismissButton = { TextButton({ deleteTarget = null }) { Text("Vazgeç") } },
        title = {},
        text = { Text("“${book.title}” ve bu kitaba ait notlar, vurgular ve yer imleri Calrelix'tan kaldırılacak. Cihazındaki özgün dosya korunur.") },
        )
    }
}

/**
 * Shows one book as a wide tappable card with its cover, title, author and progress; on wider
 * layouts it adds an explicit open button, which calls the same onOpen as the card.
 */
@Composable
private fun ContinueCard(book: Book, compact: Boolean, onOpen: (Book) -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(pale).clickable { onOpen(book) }.padding(if (compact) 20.dp else 26.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(if (compact) 20.dp else 28.dp),
    ) {
        BookCover(book, Modifier.width(if (compact) 84.dp else 102.dp).height(if (compact) 126.dp else 148.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(7.dp)) {
            // The label depends on whether the book has ever been opened (lastOpened > 0),
            // matching the rule in the filter.
            Text(if (book.lastOpened > 0) "Kaldığın yerden" else "Okumaya başla", color = forest, style = MaterialTheme.typography.labelLarge)
            Text(book.title, fontSize = if (compact) 23.sp else 29.sp, fontFamily = FontFamily.Serif, lineHeight = 34.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text(book.author, color = muted, style = MaterialTheme.typography.bodyMedium)
            Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The bar clamps progress to 0..1, while the text beside it truncates the raw
                // value. For example, 0.456 shows "%45".
                LinearProgressIndicator({ book.progress.coerceIn(0f, 1f) }, Modifier.width(if (compact) 80.dp else 155.dp).height(3.dp), color = forest, trackColor = forest.copy(alpha = .12f))
                Text("%${(book.progress * 100).toInt()}", color = muted, fontSize = 12.sp)
                if (book.demo && !compact) Text("Örnek kitap", color = muted, fontSize = 12.sp)
            }
        }
        if (!compact) Button({ onOpen(book) }, shape = RoundedCornerShape(10.dp), contentPadding = PaddingValues(23.dp, 13.dp)) {
            Icon(Icons.Outlined.MenuBook, null, Modifier.size(18.dp)); Spacer(Modifier.width(8.dp)); Text(if (book.lastOpened > 0) "Okumaya devam" else "Kitabı aç")
        }
    }
}

/**
 * Draws one grid tile: a cover with favourite and format badges, a title block, an overflow menu
 * for favouriting and removal, and reading progress once the book has been opened.
 */
@Composable
private fun BookTile(book: Book, onOpen: () -> Unit, onFavorite: () -> Unit, onDelete: () -> Unit) {
    // Each tile holds its own menu flag, which the id key in the grid keeps with the right book.
    var menu by remember { mutableStateOf(false) }
    Column {
        Box(Modifier.fillMaxWidth()) {
            // The cover height follows the column width. A 162dp column gives about 238dp (162 /
            // 0.68).
            BookCover(book, Modifier.fillMaxWidth().aspectRatio(0.68f).clickable(onClick = onOpen))
            if (book.favorite) Icon(Icons.Outlined.Favorite, "Favori", Modifier.align(Alignment.TopEnd).padding(10.dp).size(18.dp), tint = Color.White)
            // The "if" expression is the right operand of "+", so demo books read, for example,
            // "EPUB • Örnek".
            Text(book.format + if (book.demo) " • Örnek" else "", color = Color.White, fontSize = 10.sp, modifier = Modifier.align(Alignment.BottomStart).padding(10.dp).background(Color.Black.copy(alpha = .30f), RoundedCornerShape(4.dp)).padding(horizontal = 6.dp, vertical = 3.dp))
        }
        Row(Modifier.fillMaxWidth().padding(top = 10.dp), verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f).clickable(onClick = onOpen)) {
                Text(book.title, fontSize = 15.sp, fontWeight = FontWeight.Medium, lineHeight = 20.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Text(book.author, color = muted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 3.dp))
            }
            Box {
                IconButton({ menu = true }, modifier = Modifier.size(28.dp)) { Icon(Icons.Outlined.MoreVert, null, Modifier.size(18.dp), tint = muted) }
                DropdownMenu(menu, { menu = false }) {
                    // Both items close the menu before running the callback. Removal only sets the
                    // screen's deleteTarget, so the dialog still asks for confirmation.
                    DropdownMenuItem(text = { Text(if (book.favorite) "Favoriden çıkar" else "Favorilere ekle") }, onClick = { menu = false; onFavorite() }, leadingIcon = { Icon(Icons.Outlined.Favorite, null) })
                    DropdownMenuItem(text = { Text("Kitaplıktan kaldır", color = MaterialTheme.colorScheme.error) }, onClick = { menu = false; onDelete() }, leadingIcon = { Icon(Icons.Outlined.Delete, null) })
                }
            }
        }
        if (book.lastOpened > 0) {
            LinearProgressIndicator({ book.progress.coerceIn(0f, 1f) }, Modifier.fillMaxWidth().padding(top = 10.dp).height(2.dp), color = forest, trackColor = line)
            // The 0.99 threshold matches the "Okuduklarım" filter, so a book shown as "Tamamlandı"
            // is always listed as finished.
            Text(if (book.progress >= .99f) "Tamamlandı" else "%${(book.progress * 100).toInt()} okundu", color = muted, fontSize = 11.sp, modifier = Modifier.padding(top = 5.dp))
        }
    }
}
