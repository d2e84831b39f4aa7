/*
 * Exercises LibraryStore directly. It covers importing PDFs from file and content URIs, refusing
 * bad files, favourites and positions, entries and their Markdown export, per-day reading time,
 * and ordered book groups. Each test instance creates one store on the Robolectric application
 * context and shares it across all of its steps. Fixtures are written under cache/picked, and
 * import copies them into the app's library folder. PickerProvider serves a file through a content
 * URI that carries a display name but no file path.
 */
package com.calrelix.reader.data

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import androidx.test.core.app.ApplicationProvider
import com.calrelix.reader.epubBytes
import com.calrelix.reader.writePdf
import java.io.File
import java.io.IOException
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LibraryStoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Shared by every step of a test; each test runs on a new instance of the class and so gets
     * its own store.
     */
    private val store = LibraryStore(context)

    /**
     * The page count goes to writePdf while the seed defaults to the file name, so differently
     * named imports have different bytes.
     */
    private fun import(name: String, pages: Int = 3): Book =
        store.importBook(Uri.fromFile(writePdf(File(context.cacheDir, "picked/$name"), pages)))

    /**
     * Writes the raw bytes under the given name and returns the message of the IOException that
     * import must throw; a successful import, or any other exception, fails the test.
     */
    private fun importError(name: String, bytes: ByteArray): String? {
        val file = File(context.cacheDir, "picked/$name").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
        return assertThrows(IOException::class.java) { store.importBook(Uri.fromFile(file)) }.message
    }

    /** Serves one file under a display name, as a document picker's provider does. */
    class PickerProvider : ContentProvider() {
        override fun onCreate() = true
        /**
         * Whatever the URI, reports the one served file under the fixed display name Yolculuk.pdf
         * along with its real size.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?): Cursor =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf<Any>("Yolculuk.pdf", served.length())) }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(served, ParcelFileDescriptor.MODE_READ_ONLY)
        override fun getType(uri: Uri) = "application/pdf"
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
        /**
         * served must be set before the provider is queried or opened, or the lateinit access
         * throws.
         */
        companion object { lateinit var served: File }
    }

    @Test
    fun importsPdfFromFileAndContentUris() {
        val book = import("Deniz Feneri.pdf")
        assertEquals("Deniz Feneri", book.title)
        assertEquals("PDF", book.format)
        // The copy lives directly in filesDir/library, not where the picked file was.
        assertTrue(File(book.filePath).isFile && File(book.filePath).parentFile == File(context.filesDir, "library"))
        // Importing the same file again returns the existing book instead of adding a second one,
        // so the count stays 1.
        assertEquals(book, store.importBook(Uri.fromFile(File(context.cacheDir, "picked/Deniz Feneri.pdf"))))
        assertEquals(1, store.books().size)

        // The .bin name shows that the title Yolculuk comes from the provider's display name, not
        // from the file behind it.
        PickerProvider.served = writePdf(File(context.cacheDir, "provider/x.bin"), 2)
        // Registers the provider under the picker authority that the content URI below names.
        Robolectric.setupContentProvider(PickerProvider::class.java, "picker")
        val picked = store.importBook(Uri.parse("content://picker/document/7"))
        assertEquals("Yolculuk", picked.title)
        assertEquals(2, store.books().size)
    }

    @Test
    fun importRefusesEmptyUnknownAndBrokenFiles() {
        // An empty file gets its own message even though its extension is pdf.
        assertEquals("Seçilen dosya boş.", importError("bos.pdf", ByteArray(0)))
        assertEquals("Yalnızca EPUB ve PDF kitaplar destekleniyor.", importError("metin.txt", "merhaba".toByteArray()))
        // EPUB parsing stops at EpubParser's blank strings, with the parser's own message.
        assertTrue(importError("kitap.epub", epubBytes())!!.isNotBlank())
        // None of the refused files leaves a book behind.
        assertTrue(store.books().isEmpty())
    }

    @Test
    fun favouritePositionAndDelete() {
        val first = import("a.pdf")
        val second = import("b.pdf")
        store.toggleFavorite(first.id)
        assertTrue(store.books().first { it.id == first.id }.favorite)
        store.toggleFavorite(first.id)
        assertFalse(store.books().first { it.id == first.id }.favorite)

        // books() is expected to list the book with the most recently saved position first, even
        // though it was imported earlier.
        store.savePosition(first.id, 2, 0, 0.5f)
        val moved = store.books().first()
        assertEquals(first.id, moved.id)
        assertEquals(2, moved.chapter)
        assertEquals(0.5f, moved.progress)
        // A negative chapter is refused.
        assertThrows(IllegalArgumentException::class.java) { store.savePosition(first.id, -1, 0, 0f) }

        store.addEntry(first.id, "bookmark", 1, 0)
        val group = BookGroup(UUID.randomUUID().toString(), "Seri", "series", listOf(first.id, second.id), 1)
        store.saveBookGroup(group)
        // Deleting the book also removes its entries, drops it from the group while keeping the
        // group, and deletes its copied file.
        store.deleteBook(first)
        assertEquals(listOf(second.id), store.books().map { it.id })
        assertTrue(store.entries().isEmpty())
        assertEquals(listOf(second.id), store.bookGroups().single().bookIds)
        assertFalse(File(first.filePath).exists())
    }

    @Test
    fun entriesAndNotesExport() {
        val book = import("Notlar.pdf")
        import("Bos.pdf")
        // Adds each accepted kind with the same quote and a note that names the kind; index 4 is
        // shown in the export as Sayfa 5.
        listOf("bookmark", "note", "highlight", "character").forEach { store.addEntry(book.id, it, 4, 10, 20, "alıntı", "yorum $it") }
        // drawing is not one of the accepted kinds.
        assertThrows(IllegalArgumentException::class.java) { store.addEntry(book.id, "drawing", 0, 0) }
        val note = store.entries().first { it.kind == "note" }
        store.updateEntry(note.id, "yeni yorum")
        assertEquals("yeni yorum", store.entries(book.id).first { it.id == note.id }.note)
        store.removeEntry(note.id)
        assertEquals(3, store.entries().size)

        val markdown = store.exportNotes()
        assertTrue(markdown.contains("## Notlar"))
        // A book with no entries gets no heading in the export.
        assertFalse(markdown.contains("## Bos"))
        assertTrue(markdown.contains("### Yer imi · Sayfa 5"))
        assertTrue(markdown.contains("> alıntı"))
        // The edited note was removed, so its text no longer appears in the export.
        assertFalse(markdown.contains("yeni yorum"))
    }

    @Test
    fun readingTimeSplitsAtMidnightAndSumsPerDay() {
        val book = import("Saat.pdf")
        val zone = ZoneId.systemDefault()
        // Using the system zone keeps the expected dates right wherever the test runs.
        val midnight = LocalDate.of(2025, 3, 10).atStartOfDay(zone).toInstant().toEpochMilli()
        // Trace: 90 s before midnight count for 9 March and 30 s after it for 10 March; the 500 ms
        // interval adds no whole second and the last one adds 10 s, so 10 March totals 40 and the
        // book 130.
        store.recordReadingInterval(book.id, midnight - 90_000, midnight + 30_000)
        store.recordReadingInterval(book.id, midnight + 60_000, midnight + 60_500)
        store.recordReadingInterval(book.id, midnight + 100_000, midnight + 110_000)
        assertEquals(listOf(ReadingDay("2025-03-09", 90), ReadingDay("2025-03-10", 40)), store.readingDays())
        assertEquals(130, store.books().single().readingSeconds)
    }

    @Test
    fun bookGroupsAreValidatedOrderedAndDeleted() {
        val (a, b, c) = listOf("a.pdf", "b.pdf", "c.pdf").map { import(it) }
        val id = UUID.randomUUID().toString()
        fun save(name: String = "Seri", kind: String = "series", ids: List<String> = listOf(a.id, b.id, c.id), groupId: String = id) =
            store.saveBookGroup(BookGroup(groupId, name, kind, ids, 1))
        fun refused(block: () -> Unit) = assertThrows(IllegalArgumentException::class.java) { block() }.message
        // An uppercase UUID is refused, so group ids have to be lowercase.
        assertEquals("Grup kimliği geçersiz.", refused { save(groupId = id.uppercase()) })
        assertEquals("Grup adı 1–100 karakter olmalı.", refused { save(name = " ") })
        assertEquals("Grup adı 1–100 karakter olmalı.", refused { save(name = "x".repeat(101)) })
        assertEquals("Grup türü geçersiz.", refused { save(kind = "custom") })
        // A group may not list the same book twice.
        assertEquals("Grup kitapları geçersiz.", refused { save(ids = listOf(a.id, a.id)) })
        // An id that matches no book also fails, with whatever exception the store raises.
        assertThrows(Exception::class.java) { save(ids = listOf(a.id, "yok")) }

        // The padded name and the collection kind are accepted; saving again under the same id
        // replaces the group, so a single group remains, holding the new order.
        save(name = "  Seçki ", kind = "collection")
        save(ids = listOf(c.id, a.id, b.id))
        val group = store.bookGroups().single()
        assertEquals(listOf(c.id, a.id, b.id), group.bookIds)
        // nextOrderedBook follows the group order c, a, b: after a comes b, and after b, the last,
        // there is nothing.
        assertEquals(b, nextOrderedBook(group, a.id, store.books()))
        assertNull(nextOrderedBook(group, b.id, store.books()))
        // With nothing read it gives c, the first in the group; once c is at progress 1 and b at
        // 0.2, it gives b rather than a, even though a comes earlier.
        assertEquals(c.id, nextBookInGroup(group, store.books())?.id)
        store.savePosition(b.id, 0, 0, 0.2f)
        store.savePosition(c.id, 0, 0, 1f)
        assertEquals(b.id, nextBookInGroup(group, store.books())?.id)
        store.deleteBookGroup(id)
        assertTrue(store.bookGroups().isEmpty())
    }
}
