/*
 * Copies a backup picked by the user from a content Uri into a temporary file in the cache
 * directory, inspects that copy, and on success publishes both the file and its summary for a
 * later restore step. Any previously prepared file is deleted first, so a failure leaves nothing
 * selected.
 */
package com.calrelix.reader

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.calrelix.reader.data.BackupSummary
import com.calrelix.reader.data.LibraryBackup
import com.calrelix.reader.data.LibraryStore
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun backupSelect(
    backupBusy: MutableState<Boolean>,
    preparedBackup: MutableState<File?>,
    backupSummary: MutableState<BackupSummary?>,
    context: Context,
    uri: Uri,
    store: LibraryStore
) {
    backupBusy.value = true
    preparedBackup.value?.delete()
    preparedBackup.value = null
    backupSummary.value = null
    // Staged copy is deleted on exit unless it was handed over to preparedBackup
    var staged: File? = null
    try {
        val inspectedSummary = withContext(Dispatchers.IO) {
            val stagedFile = File.createTempFile("calrelix-restore-", ".zip", context.cacheDir)
            // Recorded before the copy starts, so the finally block can delete the file if
            // opening, copying or inspecting throws.
            staged = stagedFile
            val source = context.contentResolver.openInputStream(uri)
                ?: throw IllegalStateException("Yedek dosyası okunamadı.")
            source.use { input ->
                FileOutputStream(stagedFile).use { output ->
                    val buffer = ByteArray(32 * 1024)
                    var total = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                        // Checked before each write, so the chunk that pushes the total past the
                        // cap is never written, and the throw leads to the file being deleted.
                        require(total <= LibraryBackup.MAX_ARCHIVE_BYTES) { "Yedek dosyası en fazla 1 GB olabilir." }
                        output.write(buffer, 0, read)
                    }
                }
            }
            FileInputStream(stagedFile).use { input -> LibraryBackup(context, store).inspect(input) }
        }
        preparedBackup.value = staged
        backupSummary.value = inspectedSummary
        // Clearing staged hands ownership of the file to preparedBackup, so the finally block
        // keeps it.
        staged = null
    } finally {
        staged?.delete()
        backupBusy.value = false
    }
}
