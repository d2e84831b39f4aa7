/*
 * Renders a scrollable reading summary for a list of books: a heading, an optional caller-supplied
 * goal slot, a card of three aggregate statistics, then one progress row per opened book. Every
 * figure is recomputed from the books list on each composition, and the only state held here is
 * the scroll position.
 */
package com.calrelix.reader.ui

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
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calrelix.reader.data.Book

@Composable
fun PhoneReadingSummary(
    books: List<Book>,
    goalContent: (@Composable () -> Unit)?
) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp)
    ) {
        Column {
            Text("Okuma yolculuğun", style = MaterialTheme.typography.headlineMedium)
            Text("Küçük zamanlar, büyük hikâyeler.", color = muted, style = MaterialTheme.typography.bodySmall)
        }
        // When goalContent is null nothing is emitted, so the heading is followed directly by the
        // statistics card.
        goalContent?.invoke()
        Surface(
            shape = RoundedCornerShape(12.dp),
            color = pale
        ) {
            Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
                // Each pair is a label and an already formatted value. Total reading sums
                // readingSeconds over all books. Started counts books whose lastOpened is above
                // zero. Completed counts books with progress of 0.99 or more, so a book at 0.995
                // counts as finished.
                listOf(
                    "Toplam okuma" to durationLabel(books.sumOf { it.readingSeconds }),
                    "Başlanan kitap" to books.count { it.lastOpened > 0 }.toString(),
                    "Tamamlanan" to books.count { it.progress >= 0.99f }.toString()
                ).forEachIndexed { index, (label, value) ->
                    if (index > 0) HorizontalDivider(color = line)
                    // The divider is drawn only when index is above zero, so separators appear
                    // between the three rows but not above the first one.
                    Row(
                        Modifier.fillMaxWidth().padding(vertical = 14.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // weight(1f) gives the label all the leftover width, which pushes the
                        // value to the end of the row.
                        Text(
                            label,
                            modifier = Modifier.weight(1f),
                            color = muted,
                            style = MaterialTheme.typography.bodyMedium
                        )
                        Text(value, style = MaterialTheme.typography.titleMedium)
                    }
                }
            }
        }
        Text("Kitap kitap ilerleme", style = MaterialTheme.typography.titleLarge)
        // Uses the same lastOpened > 0 test as the started count, so the number of rows equals
        // that figure. For example, books with lastOpened 0, 5 and 12 give two rows.
        books.filter { it.lastOpened > 0 }.forEach { book ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                BookCover(
                    book = book,
                    modifier = Modifier.width(46.dp).height(68.dp)
                )
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Text(book.title, style = MaterialTheme.typography.titleSmall)
                    Text(
                        "${book.author} · ${durationLabel(book.readingSeconds)}",
                        color = muted,
                        style = MaterialTheme.typography.bodySmall
                    )
                    // Clamping keeps out-of-range values inside the bar's range, so a progress of
                    // 1.2 draws a full bar and -0.1 draws an empty one.
                    LinearProgressIndicator(
                        progress = { book.progress.coerceIn(0f, 1f) },
                        modifier = Modifier.fillMaxWidth().height(3.dp),
                        color = forest,
                        trackColor = line
                    )
                }
            }
        }
    }
}
