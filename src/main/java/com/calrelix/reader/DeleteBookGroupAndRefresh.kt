/*
 * Deletes a group by id on the IO dispatcher, then calls refresh with the shared library states
 * and clears the selection. If the delete or the refresh throws anything other than cancellation,
 * the error goes to groupError and the selection is kept.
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

internal suspend fun deleteBookGroupAndRefresh(
    store: LibraryStore,
    group: BookGroup,
    positionMutex: Mutex,
    groups: MutableState<List<BookGroup>>,
    sessionPositions: MutableMap<String, Triple<Int, Int, Float>>,
    books: MutableState<List<Book>>,
    entries: MutableState<List<ReadingEntry>>,
    readingDays: MutableState<List<ReadingDay>>,
    selectedGroupId: MutableState<String?>,
    groupError: MutableState<String?>,
    groupBusy: MutableState<Boolean>
) {
    try {
        withContext(Dispatchers.IO) { store.deleteBookGroup(group.id) }
        refresh(positionMutex, store, groups, sessionPositions, books, entries, readingDays)
        selectedGroupId.value = null
    } catch (t: CancellationException) {
        // Rethrown so that the Exception handler below does not treat cancellation as an ordinary
        // failure.
        throw t
    } catch (e: Exception) {
        groupError.value = e.localizedMessage ?: "Grup silinemedi. Tekrar dene."
    } finally {
        // Runs on success, failure and cancellation, so the busy flag never stays set.
        groupBusy.value = false
    }
}
