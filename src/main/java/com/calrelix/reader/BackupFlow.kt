/*
 * Restores a library backup from an archive file and then brings the in-memory screen state back
 * in line with the store. Playback is stopped and pending appearance writes are awaited before the
 * restore runs under the position mutex on the IO dispatcher. Afterwards cached positions are
 * dropped, settings and goals reloaded, lists refreshed, the archive deleted and the backup dialog
 * state cleared. The busy flag covers the whole run and is reset by finally, even on failure.
 */
package com.calrelix.reader

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.calrelix.reader.data.BackupSummary
import com.calrelix.reader.data.Book
import com.calrelix.reader.data.BookAppearancePersistence
import com.calrelix.reader.data.BookGroup
import com.calrelix.reader.data.LibraryStore
import com.calrelix.reader.data.ReadingDay
import com.calrelix.reader.data.ReadingEntry
import com.calrelix.reader.data.ReadingGoalSettings
import com.calrelix.reader.speech.SpeechPlayback
import com.calrelix.reader.ui.BookAppearance
import com.calrelix.reader.ui.ReaderSettings
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal suspend fun backupFlow(
    context: Context,
    positionMutex: Mutex,
    sessionPositions: MutableMap<String, Triple<Int, Int, Float>>,
    archive: File,
    snackbar: SnackbarHostState,
    backupBusy: MutableState<Boolean>,
    store: LibraryStore,
    bookAppearance: MutableState<BookAppearance?>,
    settings: MutableState<ReaderSettings>,
    goal: MutableState<ReadingGoalSettings>,
    groups: MutableState<List<BookGroup>>,
    books: MutableState<List<Book>>,
    entries: MutableState<List<ReadingEntry>>,
    readingDays: MutableState<List<ReadingDay>>,
    preparedBackup: MutableState<File?>,
    backupSummary: MutableState<BackupSummary?>,
    backupOpen: MutableState<Boolean>
) {
    // Set first so the busy state spans every step; if restore throws, the cleanup steps below are
    // skipped and the archive file is kept.
    backupBusy.value = true
    try {
        SpeechPlayback.stopAndAwait(context)
        BookAppearancePersistence.awaitWrites()
        // Holding the mutex keeps other holders of it out while the store is rewritten;
        // withContext runs the blocking file read on the IO dispatcher.
        val result = positionMutex.withLock {
            withContext(Dispatchers.IO) {
                restoreBackup(archive, context, store)
            }
        }
        // Positions cached before the restore belong to the old library, so they are cleared
        // before the lists are rebuilt.
        sessionPositions.clear()
        bookAppearance.value = null
        settings.value = ReaderSettings.load(context)
        goal.value = ReadingGoalSettings.load(context)
        refresh(positionMutex, store, groups, sessionPositions, books, entries, readingDays)
        // Reached only after a successful restore and refresh.
        archive.delete()
        preparedBackup.value = null
        backupSummary.value = null
        backupOpen.value = false
        // showSnackbar suspends until the message is dismissed, so the busy flag stays true until
        // then.
        snackbar.showSnackbar("${result.addedBooks} kitap, ${result.addedEntries} okuma kaydı ve ${result.addedGroups} grup eklendi.")
    } finally {
        backupBusy.value = false
    }
}
