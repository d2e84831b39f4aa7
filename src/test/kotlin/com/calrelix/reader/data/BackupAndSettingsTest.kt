/*
 * Checks persistence that outlives a single screen: per-book appearance rows, the full library
 * backup archive, and the reader and goal preferences. Each test talks to LibraryStore,
 * LibraryBackup and the settings classes directly on the Robolectric application context. Between
 * export and restore, the backup test wipes the database, the stored book files and the reading
 * preferences, so the restore has to rebuild all of them from the archive alone.
 */
package com.calrelix.reader.data

import android.content.Context
import android.database.sqlite.SQLiteException
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.calrelix.reader.ui.BookAppearance
import com.calrelix.reader.ui.ReaderSettings
import com.calrelix.reader.writePdf
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackupAndSettingsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun bookAppearanceIsSavedLoadedAndDropped() = runBlocking {
        val book = LibraryStore(context).use { it.importBook(Uri.fromFile(writePdf(File(context.cacheDir, "g.pdf")))) }
        val look = BookAppearance(fontSize = 24f, theme = "night", serif = false)
        // save hands back something to await, so the row is written before load reads it back.
        BookAppearancePersistence.save(context, book.id, look).await()
        assertEquals(look, BookAppearancePersistence.load(context, book.id))
        // Saving null drops the book's appearance, and load then gives null.
        BookAppearancePersistence.save(context, book.id, null).await()
        assertNull(BookAppearancePersistence.load(context, book.id))
        // A font size of 31 is refused by the class itself, before anything reaches storage.
        assertThrows(IllegalArgumentException::class.java) { BookAppearance(fontSize = 31f) }
        // The table's own CHECK refuses what the class would let through.
        assertThrows(SQLiteException::class.java) { runBlocking { BookAppearancePersistence.save(context, "yok", look).await() } }
        // The runBlocking block must end in Unit because the test method returns nothing;
        // otherwise it would return the last assertThrows result.
        Unit
    }

    @Test
    fun backupExportsInspectsAndMergesOnce() {
        val archive = LibraryStore(context).use { store ->
            val book = store.importBook(Uri.fromFile(writePdf(File(context.cacheDir, "Yedek.pdf"))))
            store.addEntry(book.id, "note", 1, 0, note = "not")
            store.addEntry(book.id, "bookmark", 2, 0)
            store.saveBookGroup(BookGroup(UUID.randomUUID().toString(), "Seri", "series", listOf(book.id), 1))
            store.recordReadingInterval(book.id, System.currentTimeMillis() - 60_000, System.currentTimeMillis())
            store.saveBookAppearance(book.id, BookAppearance(margin = 20f))
            ReaderSettings(fontSize = 26f).save(context)
            // The archive is built in memory while the store is still open, and it becomes the
            // value of use.
            ByteArrayOutputStream().also { LibraryBackup(context, store).export(it) }.toByteArray()
        }
        // Removing library.db, the library folder and the reading preferences leaves what amounts
        // to a fresh install.
        context.deleteDatabase("library.db")
        File(context.filesDir, "library").deleteRecursively()
        context.getSharedPreferences("reading", 0).edit().clear().commit()

        LibraryStore(context).use { store ->
            val backup = LibraryBackup(context, store)
            // inspect only counts: one book, two entries (the note and the bookmark) and one
            // group.
            assertEquals(BackupSummary(1, 2, 1), backup.inspect(ByteArrayInputStream(archive)))
            assertEquals(BackupResult(1, 2, 1), backup.restore(ByteArrayInputStream(archive)))
            // Restoring the same archive a second time adds nothing, so the merge skips whatever
            // is already present.
            assertEquals(BackupResult(0, 0, 0), backup.restore(ByteArrayInputStream(archive)))
            val book = store.books().single()
            assertEquals("Yedek", book.title)
            assertTrue(File(book.filePath).isFile)
            // The single 60-second interval comes back as 60 seconds summed over the reading days.
            assertEquals(60, store.readingDays().sumOf { it.seconds })
            assertEquals(20f, store.loadBookAppearance(book.id)?.margin)
            // With the reading preferences cleared, 26 can only come back from the archive.
            assertEquals(26f, ReaderSettings.load(context).fontSize)
        }
    }

    @Test
    fun readerAndGoalSettingsPersist() {
        ReaderSettings(theme = "night", keepAwake = false, turnStyle = "slide", turnDurationMs = 1100).save(context)
        assertEquals(ReaderSettings(theme = "night", keepAwake = false, turnStyle = "slide", turnDurationMs = 1100), ReaderSettings.load(context))
        // 0 is stored even though it falls outside 5–120, because it turns the goal off.
        ReadingGoalSettings(0).save(context)
        assertEquals(0, ReadingGoalSettings.load(context).minutes)
        ReadingGoalSettings(45).save(context)
        assertEquals(45, ReadingGoalSettings.load(context).minutes)
        // 4 and 121 sit just outside 5–120; each throws before saving, so the 45 stored earlier
        // survives, as the final check shows.
        listOf(4, 121).forEach { minutes ->
            assertEquals("Günlük hedef 5–120 dakika olmalı.", assertThrows(IllegalArgumentException::class.java) { ReadingGoalSettings(minutes).save(context) }.message)
        }
        assertEquals(45, ReadingGoalSettings.load(context).minutes)
    }
}
