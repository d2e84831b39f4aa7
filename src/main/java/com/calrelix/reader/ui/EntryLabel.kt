/*
 * Renders an entry's book title and one-based position as small text, labelled by the book's
 * format.
 */
package com.calrelix.reader.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.calrelix.reader.data.Book
import com.calrelix.reader.data.ReadingEntry

/** Kaydın ekranda görünen başlığı; kitap bulunamazsa "Kitap" yazılır. */
@Composable
internal fun EntryLabel(entry: ReadingEntry, books: List<Book>) {
    val book = books.firstOrNull { it.id == entry.bookId }
    // A missing book falls back to "bölüm", as does any format other than "PDF".
    val unit = if (book?.format == "PDF") "sayfa" else "bölüm"
    // chapter is zero-based, so chapter 4 shows as "5.".
    Text(
        "${book?.title ?: "Kitap"} · ${entry.chapter + 1}. $unit",
        style = MaterialTheme.typography.bodySmall,
        maxLines = 2
    )
}
