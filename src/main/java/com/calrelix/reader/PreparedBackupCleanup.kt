package com.calrelix.reader

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import java.io.File

/** Deletes the prepared backup file, if any, when the effect leaves composition. */
internal class PreparedBackupCleanup(
    private val preparedBackup: MutableState<File?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Null means nothing was prepared, and a failed delete is not reported.
        preparedBackup.value?.delete()
    }
}
