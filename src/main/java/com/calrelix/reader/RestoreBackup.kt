/*
 * Opens the archive as a stream for a new LibraryBackup to restore from; use closes the stream
 * even if restore throws.
 */
package com.calrelix.reader

import android.content.Context
import com.calrelix.reader.data.BackupResult
import com.calrelix.reader.data.LibraryBackup
import com.calrelix.reader.data.LibraryStore
import java.io.File
import kotlin.io.use

internal suspend fun restoreBackup(
    archive: File,
    context: Context,
    store: LibraryStore
): BackupResult {
    return archive.inputStream().use { input ->
        LibraryBackup(context, store).restore(input)
    }
}
