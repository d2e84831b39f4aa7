/*
 * Draws the reading-group screens: a horizontal shelf of group cards, a full-screen detail view of
 * one group, and a full-screen editor that builds a draft group. Each screen gets plain lists of
 * groups and books and resolves a group's ordered bookIds through a map from id to book, silently
 * dropping ids that no longer match a book. Detail and editor share GroupWindow, which blocks
 * every dismissal path while busy is true. The editor keeps its draft in rememberSaveable state
 * keyed on the group id, or "new", and hands a finished BookGroup to onSave. Reordering goes
 * through one move function, reached from the arrow buttons and from the drag-handle modifier,
 * which reads the live lazy-list layout to swap rows and auto-scroll.
 */
package com.calrelix.reader.ui

import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowDownward
import androidx.compose.material.icons.outlined.ArrowUpward
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.DragHandle
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import com.calrelix.reader.data.Book
import com.calrelix.reader.data.BookGroup
import com.calrelix.reader.data.nextBookInGroup
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

@Composable
fun BookGroupShelf(
    groups: List<BookGroup>,
    books: List<Book>,
    onOpen: (BookGroup) -> Unit,
    onCreate: () -> Unit
) {
    // Rebuilt only when the books list changes, so each card can look up its ids in one step
    // instead of scanning the whole library.
    val booksById = remember(books) { books.associateBy { it.id } }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Seriler ve seçkiler", style = MaterialTheme.typography.titleLarge)
        // The hint appears only when there are no groups; the create button below is shown in both
        // cases.
        if (groups.isEmpty()) Text(
            "Bir seriyi sıraya koy veya kendi okuma seçkini oluştur.",
            color = muted,
            style = MaterialTheme.typography.bodySmall
        )
        if (groups.isNotEmpty()) {
            val phoneShelf = phoneLayout()
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                // Card width: one group fills the row. On a phone it is the row width minus 24dp,
                // never below 180dp, so a 360dp row gives 336dp and a 150dp row still gives 180dp.
                // Otherwise it is the smaller of 680dp and 80% of the row, so 1000dp gives 680dp
                // and 600dp gives 480dp.
                val itemWidth = if (groups.size == 1) maxWidth else if (phoneShelf) {
                    (maxWidth - 24.dp).coerceAtLeast(180.dp)
                } else {
                    minOf(680.dp, maxWidth * 0.80f)
                }
                LazyRow(
                    Modifier
                        .fillMaxWidth()
                        .semantics { contentDescription = "Grup rafı" },
                    horizontalArrangement = Arrangement.spacedBy(20.dp)
                ) {
                    // Keyed by group id, so a card keeps its state when groups are added, removed
                    // or reordered.
                    items(groups, key = { it.id }) { group ->
                        val included = group.bookIds.mapNotNull { booksById[it] }
                        val next = nextBookInGroup(group, included)
                        // A book counts as finished from 0.999 progress up, which lets values just
                        // under 1 from float rounding still count.
                        val read = included.count { it.progress >= 0.999f }
                        Column(
                            Modifier
                                .width(itemWidth)
                                .background(canvas)
                                .clickable { onOpen(group) }
                                .padding(4.dp)
                                .semantics {
                                    // Gives the whole card one spoken label, for example "Name,
                                    // Seri, 2 / 5 kitap, sıradaki: Title", with "hepsi tamamlandı"
                                    // when there is no next book.
                                    contentDescription = buildString {
                                        append(group.name)
                                        append(", ")
                                        append(kindLabel(group.kind))
                                        append(", ")
                                        append(read)
                                        append(" / ")
                                        append(included.size)
                                        append(" kitap, sıradaki: ")
                                        append(next?.title ?: "hepsi tamamlandı")
                                    }
                                },
                            verticalArrangement = Arrangement.spacedBy(14.dp)
                        ) {
                            GroupCoverFronts(included)
                            Column(
                                Modifier.fillMaxWidth(),
                                verticalArrangement = Arrangement.spacedBy(6.dp)
                            ) {
                                // Upper-cased kind tag above the title; it is also the second part
                                // of the card's spoken label.
                                Text(
                                    kindLabel(group.kind).uppercase(),
                                    color = muted,
                                    style = MaterialTheme.typography.labelSmall,
                                    maxLines = 1
                                )
                                Text(
                                    group.name,
                                    style = MaterialTheme.typography.titleMedium,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                                Text(
                                    "$read / ${included.size} tamamlandı",
                                    color = muted,
                                    style = MaterialTheme.typography.labelMedium
                                )
                                // Shows the same next-book result as the spoken label, cut to two
                                // lines.
                                Text(
                                    "Sıradaki: ${next?.title ?: "Hepsi tamamlandı"}",
                                    color = muted,
                                    style = MaterialTheme.typography.bodySmall,
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis
                                )
                            }
                        }
                    }
                }
            }
        }
        // Always shown, so a first group can be created from the empty state.
        OutlinedButton(
            onCreate,
            Modifier.heightIn(min = 48.dp),
            shape = RoundedCornerShape(10.dp)
        ) {
            Text("+ Yeni grup")
        }
    }
}

@Composable
private fun GroupCoverFronts(books: List<Book>) {
    val phoneCovers = phoneLayout()
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Hard cap on covers: 3 on phones, 7 otherwise.
        val maxVisible = if (phoneCovers) 3 else 7
        // Each cover slot is counted as 58dp including its 10dp gap; adding 10dp makes up for the
        // last cover having no trailing gap. A 300dp row gives (300 + 10) / 58 = 5.3, so 5 slots,
        // and never fewer than 1.
        val availableVisible = ((maxWidth.value + 10f) / 58f).toInt().coerceAtLeast(1)
        // The number shown is the smallest of the book count, the cap and the slots that fit. With
        // no books it is 0, so only the divider is drawn.
        val displayedCount = books.size.coerceAtMost(minOf(maxVisible, availableVisible))
        // 36dp is kept free for the "+N" label, but only when some books are hidden.
        val moreWidth = if (books.size > displayedCount) 36.dp else 0.dp
        val desiredCover = if (phoneCovers) 68.dp else 82.dp
        // Covers share the width left after the label and the gaps, capped at the desired size.
        // Example: a phone, 300dp wide, 5 books, cap 3: (300 − 36 − 2·10) / 3 ≈ 81dp, so the 68dp
        // cap wins.
        val coverWidth = minOf(desiredCover, (maxWidth - moreWidth - (10.dp * (displayedCount - 1))) / displayedCount)
        Column {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(bottom = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Bottom
            ) {
                // Shows the first books in reading order; the rest are only counted in the label.
                books.take(displayedCount).forEach { book ->
                    BookCover(
                        book,
                        Modifier
                            .width(coverWidth)
                            .aspectRatio(0.68f)
                            .shadow(
                                2.dp,
                                RoundedCornerShape(3.dp)
                            )
                    )
                }
                // The label takes the leftover width through weight, so the covers keep their
                // computed size.
                if (books.size > displayedCount) Text(
                    "+${books.size - displayedCount}",
                    Modifier
                        .weight(1f)
                        .padding(bottom = 4.dp),
                    color = muted,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelMedium
                )
            }
            HorizontalDivider(thickness = 2.dp, color = line)
        }
    }
}

@Composable
fun BookGroupDetail(
    group: BookGroup,
    books: List<Book>,
    onDismiss: () -> Unit,
    onOpen: (Book) -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    busy: Boolean = false,
    errorMessage: String? = null
) {
    val booksById = remember(books) { books.associateBy { it.id } }
    val included = group.bookIds.mapNotNull { booksById[it] }
    // Gets the whole library list here, not the resolved members as on the shelf; the
    // start/continue button and the "Sıradaki" line both use this result.
    val next = nextBookInGroup(group, books)
    // Saved across configuration changes and keyed on the group id, so opening a different group
    // starts with the confirmation closed.
    var confirmDelete by rememberSaveable(group.id) { mutableStateOf(false) }
    // The action area shows any error first, then the start/continue button, which appears only
    // when there is a next book.
    GroupWindow(
        title = "Seriler ve seçkiler",
        busy = busy,
        onDismiss = onDismiss,
        actions = {
            GroupError(errorMessage)
            next?.let { book ->
                Button(
                    { onOpen(book) },
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp),
                    enabled = !busy
                ) {
                    // Any progress above zero turns the label into "continue"; zero progress reads
                    // as "start".
                    Text(if (book.progress > 0f) "Devam et: ${book.title}" else "Gruba başla: ${book.title}")
                }
            }
        }
    ) {
        LazyColumn(
            Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentPadding = PaddingValues(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            item {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(
                        group.name,
                        Modifier.semantics { heading() },
                        style = MaterialTheme.typography.headlineSmall
                    )
                    Text(
                        kindLabel(group.kind) + " · " + included.size + " kitap",
                        color = muted,
                        style = MaterialTheme.typography.bodySmall
                    )
                    // Puts the first member's cover beside the summary and the edit/delete
                    // buttons; an empty group shows no cover.
                    ResponsiveTwoPane(
                        leftWeight = 0.40f,
                        rightWeight = 0.60f,
                        left = {
                            included.firstOrNull()?.let { BookCover(it, Modifier.height(if (phoneLayout()) 176.dp else 210.dp)) }
                        },
                        right = {
                            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                // With no next book this falls back to the finished message.
                                Text(
                                    next?.let { "Sıradaki: ${it.title}" } ?: "Seçkideki / seriye dahil kitaplar tamamlandı.",
                                    style = MaterialTheme.typography.titleMedium
                                )
                                Text(
                                    "Gruba eklenen kitaplar yerel bibliyografyada kalır.",
                                    color = muted,
                                    style = MaterialTheme.typography.bodySmall
                                )
                                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    OutlinedButton(onEdit, Modifier.heightIn(min = 48.dp), enabled = !busy) {
                                        // Only the kind "series" gets the series wording; any
                                        // other kind reads as a collection.
                                        Text(if (group.kind == "series") "Seriyi düzenle" else "Seçkiyi düzenle")
                                    }
                                    // Only opens the confirmation; onDelete is called from the
                                    // dialog below.
                                    TextButton(
                                        { confirmDelete = true },
                                        Modifier.heightIn(min = 48.dp),
                                        enabled = !busy,
                                        content = { Text("Grubu sil") }
                                    )
                                }
                            }
                        }
                    )
                }
            }
            // Book ids are the item keys, so each book may appear only once in a group's list.
            items(included, key = { it.id }) { book ->
                val index = included.indexOf(book)
                ResponsiveTwoPane(
                    0.18f,
                    0.82f,
                    left = {
                        Text(
                            "${index + 1}.",
                            color = muted,
                            style = MaterialTheme.typography.labelLarge
                        )
                    },
                    right = {
                        Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                            Text(book.title, style = MaterialTheme.typography.titleSmall)
                            Text(
                                readingLabel(book),
                                color = muted,
                                style = MaterialTheme.typography.bodySmall
                            )
                            TextButton(
                                { onOpen(book) },
                                Modifier.heightIn(min = 48.dp),
                                enabled = !busy,
                                contentPadding = PaddingValues(horizontal = 0.dp, vertical = 4.dp),
                                content = { Text(if (book.progress > 0f) "Oku" else "Başla") }
                            )
                        }
                    }
                )
            }
        }
    }
    // All three dismissal paths and both buttons are locked while busy. Confirming clears the flag
    // before calling onDelete, so the dialog closes whatever the callback does.
    if (confirmDelete) AdaptiveReaderDialog(
        onDismissRequest = { if (!busy) confirmDelete = false },
        title = { Text("Grubu sil?") },
        text = { Text("“${group.name}” grubu silinecek. Kitapların, notların ve okuma konumların korunur.") },
        confirmButton = {
            TextButton(
                { confirmDelete = false; onDelete() },
                Modifier.heightIn(min = 48.dp),
                enabled = !busy,
                content = { Text("Sil") }
            )
        },
        dismissButton = {
            TextButton(
                { confirmDelete = false },
                Modifier.heightIn(min = 48.dp),
                enabled = !busy,
                content = { Text("Vazgeç") }
            )
        },
        dismissible = !busy
    )
}

@Composable
fun BookGroupEditor(
    existing: BookGroup?,
    books: List<Book>,
    onDismiss: () -> Unit,
    onSave: (BookGroup) -> Unit,
    busy: Boolean = false,
    errorMessage: String? = null
) {
    // Keys every saved draft value, so editing another group, or switching to a new one, starts
    // from fresh state instead of reusing the last draft.
    val draftKey = existing?.id ?: "new"
    var name by rememberSaveable(draftKey) { mutableStateOf(existing?.name ?: "") }
    var kind by rememberSaveable(draftKey) { mutableStateOf(existing?.kind ?: "series") }
    // An ordered list of ids; its order is the reading order that gets saved.
    var selected by rememberSaveable(draftKey) { mutableStateOf(existing?.bookIds.orEmpty()) }
    var query by rememberSaveable(draftKey) { mutableStateOf("") }
    // Made once per draft and saved, so recomposition or rotation keeps the same id for a new
    // group instead of making a new UUID each time.
    val groupId = rememberSaveable(draftKey) { existing?.id ?: UUID.randomUUID().toString() }
    // Existing groups keep their creation time; a new group gets the time the editor first opened.
    val createdAt = rememberSaveable(draftKey) { existing?.createdAt ?: System.currentTimeMillis() }
    val booksById = remember(books) { books.associateBy { it.id } }
    // Ids whose book is gone are not shown, but they stay in selected until save filters them out.
    val selectedBooks = selected.mapNotNull { booksById[it] }
    val cleanName = name.trim()
    // The name must be 1 to 100 characters after trimming: "  " trims to 0 and is invalid, and a
    // 101-character name is invalid and also marks the field as an error.
    val valid = cleanName.length in 1..100
    // Matches title or author without regard to case. An empty or blank query trims to "", which
    // every string contains, so the whole library is listed.
    val filtered = remember(query, books) {
        books.filter {
            it.title.contains(query.trim(), true) ||
                it.author.contains(query.trim(), true)
        }
    }
    val listState = rememberLazyListState()
    // Not saveable; it only marks which row is highlighted during a drag.
    var draggingId by remember { mutableStateOf<String?>(null) }

    // Moves an entry of the reading order; out-of-range or no-op moves are ignored.
    fun move(from: Int, to: Int) {
        // Indices must lie inside selected and differ. Example: [a, b, c] with move(0, 2) removes
        // a to get [b, c], then inserts it at 2 to give [b, c, a]. The list is replaced with a new
        // instance, so the state change triggers recomposition.
        if (from !in selected.indices || to !in selected.indices || from == to) return
        selected = selected.toMutableList().apply { add(to, removeAt(from)) }
    }

    GroupWindow(
        title = if (existing == null) "Yeni grup" else "Grubu düzenle",
        busy = busy,
        onDismiss = onDismiss,
        actions = {
            GroupError(errorMessage)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedButton(
                    onDismiss,
                    Modifier
                        .weight(1f)
                        .heightIn(min = 48.dp),
                    enabled = !busy,
                    content = { Text("Vazgeç") }
                )
                // Builds the group from the trimmed name and keeps only ids that still match a
                // library book, in the chosen order.
                Button(
                    onClick = {
                        onSave(
                            BookGroup(
                                groupId,
                                cleanName,
                                kind,
                                selected.filter { booksById.containsKey(it) },
                                createdAt
                            )
                        )
                    },
                    Modifier
                        .weight(1f)
                        .heightIn(min = 48.dp),
                    enabled = valid && !busy
                ) {
                    // While busy the button is disabled and shows a spinner in place of its label.
                    if (busy) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                    else Text("Kaydet")
                }
            }
        }
    ) {
        LazyColumn(
            Modifier
                .weight(1f)
                .fillMaxWidth(),
            state = listState,
            contentPadding = PaddingValues(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Fixed items get plain string keys, which cannot clash with the prefixed book keys
            // below.
            item(key = "name") {
                Column {
                    OutlinedTextField(
                        name,
                        { name = it },
                        Modifier.fillMaxWidth(),
                        label = { Text("Grup adı") },
                        supportingText = {
                            Text(
                                if (cleanName.isEmpty()) "Bir ad girin."
                                else "${cleanName.length} / 100 · Uzun adlar güvenli biçimde kırpılır.",
                                color = muted
                            )
                        },
                        isError = cleanName.length > 100,
                        enabled = !busy,
                        singleLine = true,
                        shape = RoundedCornerShape(10.dp)
                    )
                }
            }
            item(key = "kind") {
                Column {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The stored values are "series" and "collection"; kindLabel turns
                        // anything other than "series" into "Seçki".
                        listOf("series" to "Seri", "collection" to "Seçki").forEach { (value, label) ->
                            FilterChip(
                                selected = kind == value,
                                onClick = { if (!busy) kind = value },
                                label = { Text(label) },
                                enabled = !busy,
                                modifier = Modifier.heightIn(min = 48.dp)
                            )
                        }
                    }
                }
            }
            item(key = "order-heading") {
                Column {
                    Text("Okuma sırası", style = MaterialTheme.typography.titleSmall)
                    Text(
                        "Kitapları basılı tutarak sıralayın; sıradaki kitap kütüphaneden de açılır.",
                        color = muted,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            // The "selected:" key prefix must stay in step with groupDragHandle, which finds rows
            // and targets by exactly this format.
            items(
                selectedBooks,
                key = { "selected:${it.id}" }
            ) { book ->
                val index = selected.indexOf(book.id)
                val isDragging = draggingId == book.id
                SelectedGroupBook(
                    book = book,
                    index = index,
                    size = selected.size,
                    busy = busy,
                    dragging = isDragging,
                    onUp = { move(index, index - 1) },
                    onDown = { move(index, index + 1) },
                    onRemove = { selected = selected.filterNot { it == book.id } },
                    dragModifier = groupDragHandle(
                        bookId = book.id,
                        state = listState,
                        selected = selected,
                        busy = busy,
                        onDragState = { active -> draggingId = if (active) book.id else null },
                        onMove = { from, to -> move(from, to) }
                    )
                )
            }
            item(key = "search") {
                OutlinedTextField(
                    query,
                    { query = it },
                    Modifier.fillMaxWidth(),
                    label = { Text("Eklenecek kitabı ara") },
                    enabled = !busy,
                    singleLine = true,
                    shape = RoundedCornerShape(10.dp)
                )
            }
            // The "choice:" prefix keeps keys unique when a book appears both in the order above
            // and in these results.
            items(
                filtered,
                key = { "choice:${it.id}" }
            ) { book ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .toggleable(
                            value = selected.contains(book.id),
                            enabled = !busy,
                            role = Role.Checkbox
                        ) { checked ->
                            selected = if (checked) selected + book.id else selected - book.id
                        }
                        .padding(vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // onCheckedChange is null, so the Row's toggleable handles the tap and the row
                    // forms one checkbox node for accessibility.
                    Checkbox(
                        checked = selected.contains(book.id),
                        onCheckedChange = null,
                        enabled = !busy
                    )
                    Column(Modifier.weight(1f)) {
                        Text(book.title, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(
                            book.author.ifBlank { "Bilinmeyen yazar" },
                            color = muted,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun SelectedGroupBook(
    book: Book,
    index: Int,
    size: Int,
    busy: Boolean,
    dragging: Boolean,
    onUp: () -> Unit,
    onDown: () -> Unit,
    onRemove: () -> Unit,
    dragModifier: Modifier
) {
    val seriesRowShape = RoundedCornerShape(10.dp)
    // The clip keeps the drag highlight inside the rounded corners.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(seriesRowShape)
            .background(if (dragging) pale else canvas)
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // The pointer handling sits only on this 48dp handle, so the title area and buttons do
            // not start drags.
            Box(
                dragModifier
                    .size(48.dp)
                    .semantics {
                        contentDescription = "${book.title} kitabını sürükleyerek sırala"
                    },
                contentAlignment = Alignment.Center
            ) { Icon(Icons.Outlined.DragHandle, null, tint = muted) }
            Text((index + 1).toString(), color = muted, style = MaterialTheme.typography.labelLarge)
            Text(
                book.title,
                Modifier
                    .weight(1f)
                    .padding(end = 8.dp),
                style = MaterialTheme.typography.titleSmall
            )
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            // Up is off for the first row and down for the last, besides the busy lock; move would
            // ignore those moves anyway.
            IconButton(onUp, Modifier.size(48.dp), enabled = !busy && index > 0) {
                Icon(
                    Icons.Outlined.ArrowUpward,
                    "${book.title} kitabını yukarı taşı",
                    tint = forest
                )
            }
            IconButton(onDown, Modifier.size(48.dp), enabled = !busy && index < size - 1) {
                Icon(
                    Icons.Outlined.ArrowDownward,
                    "${book.title} kitabını aşağı taşı",
                    tint = forest
                )
            }
            IconButton(onRemove, Modifier.size(48.dp), enabled = !busy) {
                Icon(Icons.Outlined.Close, "${book.title} kitabını gruptan çıkar", tint = muted)
            }
        }
        HorizontalDivider(color = line)
    }
}

@Composable
private fun GroupWindow(
    title: String,
    busy: Boolean,
    onDismiss: () -> Unit,
    actions: @Composable () -> Unit,
    content: @Composable ColumnScope.() -> Unit
) {
    // Back, outside tap and the close button all do nothing while busy, so a running save or
    // delete cannot be left behind.
    Dialog(
        onDismissRequest = { if (!busy) onDismiss() },
        properties = DialogProperties(
            dismissOnBackPress = !busy,
            dismissOnClickOutside = !busy
        )
    ) {
        val view = LocalView.current
        // Stretch the dialog window over the whole screen.
        SideEffect {
            (view.parent as? DialogWindowProvider)?.window?.let { w ->
                w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            }
        }
        Surface(Modifier.fillMaxSize(), color = canvas) {
            // The window covers the whole screen, so safe-drawing insets keep the header and
            // actions clear of system bars and cutouts.
            Column(Modifier.windowInsetsPadding(WindowInsets.safeDrawing)) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        title,
                        Modifier
                            .padding(horizontal = 12.dp)
                            .semantics { heading() },
                        style = MaterialTheme.typography.titleLarge
                    )
                    Spacer(Modifier.weight(1f))
                    IconButton(onDismiss, Modifier.size(48.dp), enabled = !busy) {
                        Icon(Icons.Outlined.Close, "Pencereyi kapat", tint = ink)
                    }
                }
                HorizontalDivider(color = line)
                // The content runs in ColumnScope, so callers can use weight(1f) to fill the space
                // between the header and the pinned action area.
                content()
                HorizontalDivider(color = line)
                Column(Modifier.fillMaxWidth().padding(16.dp)) { actions() }
            }
        }
    }
}

@Composable
private fun groupDragHandle(
    bookId: String,
    state: LazyListState,
    selected: List<String>,
    busy: Boolean,
    onDragState: (Boolean) -> Unit,
    onMove: (Int, Int) -> Unit
): Modifier {
    // The gesture loop is keyed only on bookId and busy, so it would otherwise keep the list and
    // callbacks from its first composition; these updated states give it the latest ones.
    val selectedNow by rememberUpdatedState(selected)
    val moveNow by rememberUpdatedState(onMove)
    val dragStateNow by rememberUpdatedState(onDragState)
    val scope = rememberCoroutineScope()
    // Changing bookId or busy cancels the running gesture and restarts the handler.
    return Modifier.pointerInput(bookId, busy) {
        awaitEachGesture {
            // Also accepts a press that another handler has already consumed.
            val down = awaitFirstDown(requireUnconsumed = false)
            // A press that starts while busy is ignored until the next gesture.
            if (busy) return@awaitEachGesture
            down.consume()
            dragStateNow(true)
            var autoJob: Job? = null
            // Where the finger holds the dragged row's midpoint, in list pixels: set from the row
            // when it is first seen, then moved with the finger.
            var touchY = Float.NaN
            try {
                while (true) {
                    // The Initial pass sees each event before descendant handlers do.
                    val event = awaitPointerEvent(PointerEventPass.Initial)
                    // Follows the pointer that started the drag and falls back to any pointer; the
                    // drag ends when the event has none.
                    val change = event.changes.firstOrNull { it.id == down.id }
                        ?: event.changes.firstOrNull()
                        ?: break
                    // Lifting the finger ends the drag; the finally block then clears the drag
                    // state.
                    if (!change.pressed) {
                        change.consume()
                        break
                    }
                    val visible = state.layoutInfo.visibleItemsInfo
                    val dragged = visible.firstOrNull {
                        it.key == "selected:$bookId"
                    }
                    // Starts at the dragged row's midpoint in viewport pixels the first time the
                    // row is visible, for example offset 300 and size 120 give 360. While the row
                    // is off-screen touchY stays NaN, so neither a swap nor auto-scroll can start.
                    if (touchY.isNaN() && dragged != null) touchY = dragged.offset + dragged.size / 2f
                    // Adds only vertical finger movement, so touchY moves with the finger but is
                    // not shifted when the list scrolls by itself.
                    touchY += change.position.y - change.previousPosition.y
                    if (dragged != null) {
                        // A swap happens only when the finger's point lies strictly inside another
                        // visible selected row, so touching an edge does not trigger one.
                        val center = touchY
                        // Example: touchY 360 and a row at offset 420, size 100: 360 is not inside
                        // (420, 520), so nothing happens; after an 80px drag down touchY is 440
                        // and the rows swap.
                        visible.firstOrNull { item ->
                            val key = item.key as? String ?: return@firstOrNull false
                            val targetId = key.removePrefix("selected:")
                            key.startsWith("selected:") && targetId != bookId &&
                                center > item.offset && center < item.offset + item.size
                        }?.let { target ->
                            val targetId = (target.key as? String)?.removePrefix("selected:")
                            // Indices come from the latest id list, not from lazy-list positions,
                            // which also count the name, kind and heading items.
                            val from = selectedNow.indexOf(bookId)
                            val to = selectedNow.indexOfFirst { it == targetId }
                            // Only ids present in the current selection are moved; the swapped row
                            // is re-laid out and found again by key on the next event.
                            if (from >= 0 && to >= 0) moveNow(from, to)
                        }
                    }
                    // Auto-scroll while the pointer is held near the list edges.
                    val viewport = state.layoutInfo.viewportEndOffset.toFloat()
                    // Scrolling up needs the first visible item to be past index 0; scrolling down
                    // needs the list to be able to scroll forward.
                    val nearTop = touchY < 96f && state.firstVisibleItemIndex > 0
                    val nearBottom = touchY > viewport - 96f && state.canScrollForward
                    if (nearTop || nearBottom) {
                        // Only one scroll job runs at a time: it moves 14px every 24ms until
                        // cancelled.
                        if (autoJob == null) autoJob = scope.launch {
                            while (isActive) {
                                state.scrollBy(if (nearTop) -14f else 14f)
                                delay(24)
                            }
                        }
                    } else {
                        // Moving out of both bands stops scrolling at once.
                        autoJob?.cancel()
                        autoJob = null
                    }
                }
            } finally {
                // Runs on lift and on cancellation too, so no scroll job outlives the gesture and
                // the row's highlight is always cleared.
                autoJob?.cancel()
                dragStateNow(false)
            }
        }
    }
}

@Composable
private fun GroupError(message: String?) {
    // A null message draws nothing; a shown message is announced politely by screen readers when
    // it changes.
    message?.let {
        Text(
            it,
            Modifier
                .padding(bottom = 8.dp)
                .semantics { liveRegion = LiveRegionMode.Polite },
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
private fun kindLabel(kind: String) = if (kind == "series") "Seri" else "Seçki"
/**
 * Progress of 1 or more reads as finished; otherwise the percentage is truncated, so 0.456 becomes
 * "%45 okundu", and zero or less means not started.
 */
private fun readingLabel(book: Book) = when {
    book.progress >= 1f -> "Okundu"
    book.progress > 0f -> "%${(book.progress * 100).toInt()} okundu"
    else -> "Henüz okunmadı"
}
