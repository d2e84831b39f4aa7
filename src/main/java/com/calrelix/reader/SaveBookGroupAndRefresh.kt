/*
 * Saves a group on the IO dispatcher, reloads the shared library states through refresh, then
 * closes the editor and clears which group was being edited. If the save or the refresh throws,
 * the editor stays open with groupError set, so the user can try again.
 */
package com.calrelix.reader

import androidx.compose.runtime.MutableState
import com.calrelix.reader.data.Book
import com.calrelix.reader.data.BookGroup
import com.calrelix.reader.data.LibraryStore
import com.calrelix.reader.data.ReadingDay
import com.calrelix.reader.data.ReadingEntry
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

internal suspend fun saveBookGroupAndRefresh(
    store: LibraryStore,
    group: BookGroup,
    positionMutex: Mutex,
    groups: MutableState<List<BookGroup>>,
    sessionPositions: MutableMap<String, Triple<Int, Int, Float>>,
    books: MutableState<List<Book>>,
    entries: MutableState<List<ReadingEntry>>,
    readingDays: MutableState<List<ReadingDay>>,
    groupEditorOpen: MutableState<Boolean>,
    editingGroupId: MutableState<String?>,
    groupError: MutableState<String?>,
    groupBusy: MutableState<Boolean>
) {
    try {
        withContext(Dispatchers.IO) { store.saveBookGroup(group) }
        refresh(positionMutex, store, groups, sessionPositions, books, entries, readingDays)
        // Reached only after both the store call and refresh succeed.
        groupEditorOpen.value = false
        editingGroupId.value = null
    } catch (t: CancellationException) {
        throw t
    } catch (e: Exception) {
        // Falls back to a fixed message when the exception carries no localized text.
        groupError.value = e.localizedMessage ?: "Grup kaydedilemedi. Tekrar dene."
    } finally {
        groupBusy.value = false
    }
}
