package com.calrelix.reader.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.calrelix.reader.data.Book
import com.calrelix.reader.data.EpubDocument
import com.calrelix.reader.data.ReadingEntry
import java.util.Locale

/**
 * The reader's side panel: "contents" (table of contents, or the pages of a PDF), "search" (text
 * search in an EPUB) and "notes" (this book's entries, characters and the notebook export).
 */
@Composable
fun ReaderPanel(
    panel: String,
    book: Book,
    document: EpubDocument?,
    pdfCount: Int,
    books: List<Book>,
    entries: List<ReadingEntry>,
    onClose: () -> Unit,
    onJump: (chapter: Int, offset: Int, fragment: String) -> Unit,
    onStartEntry: (kind: String) -> Unit,
    onRemove: (ReadingEntry) -> Unit,
    onEdit: (ReadingEntry) -> Unit,
    onOpenOther: (Book) -> Unit,
    onExport: () -> Unit,
    modifier: Modifier = Modifier,
    showClose: Boolean = true,
) {
    Column(modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            val heading = when (panel) { "contents" -> "İçindekiler"; "search" -> "Kitapta ara"; else -> "Okuma araçları" }
            Text(heading, Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            if (showClose) ToolButton(Icons.Outlined.Close, "Paneli kapat", onClick = onClose)
        }
        when (panel) {
            "contents" -> ContentsList(document, pdfCount, onJump, Modifier.weight(1f))
            "search" -> SearchList(document, onJump, Modifier.weight(1f))
            else -> NotesPanel(book, books, entries, onJump, onStartEntry, onRemove, onEdit, onOpenOther, onExport, Modifier.weight(1f))
        }
    }
}

@Composable
private fun ContentsList(document: EpubDocument?, pdfCount: Int, onJump: (Int, Int, String) -> Unit, modifier: Modifier) {
    // A PDF lists its pages; an EPUB without a table of contents lists its chapters.
    val rows = when {
        document == null -> List(pdfCount) { Triple("Sayfa ${it + 1}", it, "") to 0 }
        document.toc.isNotEmpty() -> document.toc.map { Triple(it.title, it.chapter, it.fragment) to it.depth }
        else -> document.chapters.mapIndexed { index, chapter -> Triple(chapter.title.ifBlank { "Bölüm ${index + 1}" }, index, "") to 0 }
    }
    LazyColumn(modifier) {
        items(rows) { (row, depth) ->
            Text(row.first, Modifier.fillMaxWidth().clickable { onJump(row.second, 0, row.third) }.padding(start = (depth * 14).dp, top = 10.dp, bottom = 10.dp), maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}

@Composable
private fun SearchList(document: EpubDocument?, onJump: (Int, Int, String) -> Unit, modifier: Modifier) {
    if (document == null) {
        Text("PDF kitaplarda metin araması yapılamıyor.", color = muted)
        return
    }
    var query by rememberSaveable { mutableStateOf("") }
    OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), placeholder = { Text("Aranacak metin") }, singleLine = true)
    val turkish = Locale.forLanguageTag("tr")
    // Up to 200 hits, each with the text around it; the search ignores case the Turkish way.
    val hits = remember(document, query) {
        val needle = query.trim().lowercase(turkish)
        if (needle.length < 2) emptyList() else buildList {
            document.chapters.forEachIndexed { index, chapter ->
                val haystack = chapter.text.lowercase(turkish)
                var at = haystack.indexOf(needle)
                while (at >= 0 && size < 200) {
                    add(Triple(index, at, chapter.text.substring((at - 40).coerceAtLeast(0), (at + needle.length + 60).coerceAtMost(chapter.text.length))))
                    at = haystack.indexOf(needle, at + needle.length)
                }
            }
        }
    }
    if (query.trim().length >= 2 && hits.isEmpty()) Text("Sonuç bulunamadı.", color = muted)
    LazyColumn(modifier) {
        items(hits) { (chapter, offset, snippet) ->
            Column(Modifier.fillMaxWidth().clickable { onJump(chapter, offset, "") }.padding(vertical = 8.dp)) {
                Text("${chapter + 1}. bölüm", color = forest, style = MaterialTheme.typography.labelSmall)
                Text(snippet.replace('\n', ' '), maxLines = 3, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

@Composable
private fun NotesPanel(
    book: Book,
    books: List<Book>,
    entries: List<ReadingEntry>,
    onJump: (Int, Int, String) -> Unit,
    onStartEntry: (String) -> Unit,
    onRemove: (ReadingEntry) -> Unit,
    onEdit: (ReadingEntry) -> Unit,
    onOpenOther: (Book) -> Unit,
    onExport: () -> Unit,
    modifier: Modifier,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        TextButton({ onStartEntry("note") }) { Text("Not ekle") }
        TextButton({ onStartEntry("character") }) { Text("Karakter ekle") }
        TextButton(onExport) { ExportText() }
    }
    // A character's note holds its name on the first line; highlights that name it are its quotes.
    entries.filter { it.kind == "character" }.forEach { entry ->
        val name = entry.note.substringBefore('\n')
        val quotes = entries.filter { it.kind == "highlight" && name.isNotBlank() && it.quote.contains(name, ignoreCase = true) }
        CharacterCard(CharacterEntry(name, entry.note.substringAfter('\n', ""), quotes), true, { onEdit(entry) }, { onRemove(entry) })
    }
    EntryList(entries.filter { it.kind != "character" }, books, { onJump(it.chapter, it.offset, "") }, onRemove, onEdit, modifier)
    // The other books read lately, to switch to without going back to the library.
    val others = books.filter { it.id != book.id && it.lastOpened > 0 }.sortedByDescending { it.lastOpened }.take(5)
    if (others.isNotEmpty()) {
        Text("Son okunan diğer kitaplar", style = MaterialTheme.typography.titleSmall)
        others.forEach { other -> TextButton({ onOpenOther(other) }) { Text(other.title, maxLines = 1, overflow = TextOverflow.Ellipsis) } }
    }
}
