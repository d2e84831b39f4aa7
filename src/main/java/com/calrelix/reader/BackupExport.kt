/*
 * Writes a full library backup to a Uri while the UI is flagged busy, then confirms the backup
 * with a snackbar. The export runs on the IO dispatcher while positionMutex is held, and only
 * after BookAppearancePersistence.awaitWrites returns.
 */
package com.calrelix.reader

import android.content.Context
import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.calrelix.reader.data.BookAppearancePersistence
import com.calrelix.reader.data.LibraryStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal suspend fun backupExport(
    positionMutex: Mutex,
    snackbar: SnackbarHostState,
    backupBusy: MutableState<Boolean>,
    context: Context,
    uri: Uri,
    store: LibraryStore
) {
    backupBusy.value = true
    try {
        BookAppearancePersistence.awaitWrites()
        positionMutex.withLock {
            val size = withContext(Dispatchers.IO) { context.exportBackup(uri, store) }
        }
        // showSnackbar suspends until the snackbar is dismissed, so backupBusy stays true until
        // then and is reset only afterwards.
        snackbar.showSnackbar("Kitaplığının tam yedeği kaydedildi.")
    } finally {
        backupBusy.value = false
    }
}
