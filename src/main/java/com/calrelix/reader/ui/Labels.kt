package com.calrelix.reader.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.FilterList
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

/** The library's sort labels, as LibraryScreen's sorter reads them. */
internal val sortLabels = listOf("Son okunan", "Son eklenen", "Kitap adı")

@Composable
fun SearchIcon(query: String, searchOpen: Boolean) =
    Icon(if (searchOpen) Icons.Outlined.Close else Icons.Outlined.Search, if (searchOpen) "Aramayı kapat" else "Kitap ara", tint = if (query.isNotBlank()) forest else muted)

@Composable
fun FilterIcon(filter: String, filtersOpen: Boolean) =
    Icon(Icons.Outlined.FilterList, if (filtersOpen) "Süzgeçleri kapat" else "Süz ve sırala", tint = if (filtersOpen || filter != "Tümü") forest else muted)

@Composable
fun SearchPlaceholder() = Text("Kitap ara")

@Composable
fun SearchLeadingIcon() = Icon(Icons.Outlined.Search, null)

@Composable
fun ClearQueryIcon(query: String, onQuery: (String) -> Unit) {
    if (query.isNotEmpty()) IconButton({ onQuery("") }) { ClearIcon() }
}

@Composable
fun ChipLabel(query: String) = Text("Arama: $query", maxLines = 1, overflow = TextOverflow.Ellipsis)

@Composable
fun ClearIcon() = Icon(Icons.Outlined.Close, "Aramayı temizle")

@Composable
fun FilterChipLabel(label: String) = Text(label, maxLines = 1)

@Composable
fun SortLabel(sort: String) = Text("Sıralama: $sort", color = forest, style = MaterialTheme.typography.titleSmall)

@Composable
fun SortMenuContent(onSort: (String) -> Unit, onDismiss: () -> Unit) = sortLabels.forEach {
    DropdownMenuItem(text = { Text(it) }, onClick = { onSort(it); onDismiss() })
}

@Composable
fun FilterSortLabel(filter: String, sort: String) = Text("$filter · $sort", color = forest, style = MaterialTheme.typography.titleSmall)

@Composable
fun ExportText() = Text("Dışa aktar")

@Composable
fun DictionarySourceLabel(settings: ReaderSettings) = Text("Vikisözlük'te aç", color = settings.textColor)

@Composable
fun LicenseLabel(settings: ReaderSettings) = Text("Lisans: CC BY-SA 4.0", color = settings.textColor)

@Composable
fun DictionaryCloseLabel(settings: ReaderSettings) = Text("Kapat", color = settings.textColor)

@Composable
fun RetryLabel(settings: ReaderSettings) = Text("Yeniden dene", color = settings.textColor)
