/*
 * Copies each .epub asset under samples into the cache directory, hands it to the store and
 * deletes the copy; a shared-preferences flag limits this to one run.
 */
package com.calrelix.reader

import android.content.Context
import com.calrelix.reader.data.LibraryStore
import java.io.File
import kotlin.io.copyTo
import kotlin.io.use

internal suspend fun installSamples(context: Context, store: LibraryStore) {
    val preferences = context.getSharedPreferences("app", Context.MODE_PRIVATE)
    // Sample books are copied into the library only once.
    if (preferences.getBoolean("samplesInstalled", false)) return
    // orEmpty covers a null listing; other file types are skipped.
    context.assets.list("samples").orEmpty()
        .filter { it.endsWith(".epub") }
        .forEach { name ->
            val temp = File(context.cacheDir, name)
            context.assets.open("samples/$name").use { input ->
                temp.outputStream().use { output -> input.copyTo(output) }
            }
            // finally removes the temp copy even if installDemo throws, but then the flag is never
            // written, so every sample is retried later.
            try {
                store.installDemo(temp)
            } finally {
                temp.delete()
            }
        }
    // commit writes synchronously, so the flag is saved before returning.
    preferences.edit().putBoolean("samplesInstalled", true).commit()
}
