/*
 * Writes the store's exported notes as UTF-8 bytes to a Uri.
 */
package com.calrelix.reader

import android.content.Context
import android.net.Uri
import com.calrelix.reader.data.LibraryStore

internal suspend fun writeNotes(context: Context, uri: Uri, store: LibraryStore) {
    val output = context.contentResolver.openOutputStream(uri)
        ?: throw IllegalStateException("Dosya yazılamadı.")
    // use closes the stream even if the write throws.
    output.use { stream -> stream.write(store.exportNotes().toByteArray(Charsets.UTF_8)) }
}
