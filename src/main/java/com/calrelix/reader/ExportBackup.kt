package com.calrelix.reader

import android.content.Context
import android.net.Uri
import com.calrelix.reader.data.LibraryBackup
import com.calrelix.reader.data.LibraryStore
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

internal fun Context.exportBackup(uri: Uri, store: LibraryStore): Long {
    // The export is staged in a temporary file in the app cache before the
    // user-picked Uri is written; the file is deleted whatever the outcome.
    val staged = File.createTempFile("calrelix-export-", ".zip", cacheDir)
    // The user's file is opened only after the staged export succeeded, so a failed export leaves
    // it untouched.
    return try {
        FileOutputStream(staged).use { output ->
            val container = LibraryBackup(this, store)
            container.export(output)
        }
        // Mode "wt" truncates existing content, so a shorter backup leaves no old tail bytes.
        val destination = contentResolver.openOutputStream(uri, "wt")
            ?: throw IllegalStateException("Yedek dosyası yazılamadı.")
        // The byte count returned by copyTo is the function's result.
        destination.use { output ->
            FileInputStream(staged).use { input -> input.copyTo(output) }
        }
    } finally {
        staged.delete()
    }
}
