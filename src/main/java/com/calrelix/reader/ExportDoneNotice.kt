package com.calrelix.reader

import android.content.Context
import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import com.calrelix.reader.data.LibraryStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Writes the notebook to [uri] off the main thread, then shows a confirmation snackbar. */
internal suspend fun SnackbarHostState.exportDoneNotice(
    context: Context,
    uri: Uri,
    store: LibraryStore,
) {
    // The snackbar waits for the write to return, so a failed export never shows the confirmation.
    withContext(Dispatchers.IO) { writeNotes(context, uri, store) }
    showSnackbar("Okuma defterin dışa aktarıldı.")
}
