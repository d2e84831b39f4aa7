/*
 * Renders a scrollable summary of reading activity for a list of books: totals across all books,
 * then one row per book that has been opened, with an empty state when there are none. On phone
 * layouts it hands everything to PhoneReadingSummary and returns early. The optional goalContent
 * slot is composed under the heading only when it is supplied.
 */
package com.calrelix.reader.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calrelix.reader.data.Book

@Composable
fun ReadingSummary(books: List<Book>, goalContent: (@Composable () -> Unit)? = null) {
    // The early return stops the wide layout below from also composing when phoneLayout() is true.
    // Both layouts get the same books and slot.
    if (phoneLayout()) { PhoneReadingSummary(books,goalContent); return }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(36.dp), verticalArrangement = Arrangement.spacedBy(26.dp)) {
        SectionHeading("Okuma yolculuğun", "Küçük zamanlar, büyük hikâyeler.")
        goalContent?.invoke()
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
            // Three stat tiles share the row equally through weight(1f). "Started" counts books
            // with lastOpened > 0, the same test the list below uses. "Completed" uses progress >=
            // 0.99f, so 0.995 counts and 0.98 does not. Total time sums readingSeconds over all
            // books, opened or not.
            listOf(
                "Toplam okuma" to durationLabel(books.sumOf { it.readingSeconds }),
                "Başlanan kitap" to books.count { it.lastOpened > 0 }.toString(),
                "Tamamlanan" to books.count { it.progress >= 0.99f }.toString()
            ).forEach { (label, value) ->
                Column(Modifier.weight(1f).background(pale, RoundedCornerShape(12.dp)).padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(value, style = MaterialTheme.typography.headlineMedium)
                    Text(label, color = muted, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        Text("Kitap kitap ilerleme", style = MaterialTheme.typography.titleLarge)
        books.filter { it.lastOpened > 0 }.forEach { book ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(18.dp)) {
                BookCover(book, Modifier.width(52.dp).height(76.dp))
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                    Text(book.title)
                    Text("${book.author} · ${durationLabel(book.readingSeconds)}", color = muted, style = MaterialTheme.typography.bodySmall)
                    // Progress is passed as a lambda, so the indicator reads book.progress when it
                    // draws.
                    LinearProgressIndicator({ book.progress }, Modifier.fillMaxWidth().height(3.dp), color = forest, trackColor = line)
                }
                // toInt truncates, so a progress of 0.999 shows 99 even though that book counts as
                // completed above.
                Text("%${(book.progress * 100).toInt()}", color = muted)
            }
        }
        // Shown only when no book passes the lastOpened > 0 filter, which means the per-book list
        // above is empty. This includes an empty books list.
        if (books.none { it.lastOpened > 0 }) EmptyState("Yolculuk ilk sayfayla başlar", "Bir kitap aç; okuma süren burada biriksin.", Icons.Outlined.Schedule)
        Text("Süre, ön planda okurken veya sesli dinlerken ölçülür; aynı zaman iki kez sayılmaz.", color = muted, style = MaterialTheme.typography.bodySmall)
    }
}
