/*
 * Stores the reader's library in a private SQLite database and keeps the book and cover files in a
 * private folder beside it. Imports copy each file while hashing it, so a book's id is its SHA-256
 * content hash and the same file is never added twice. Reading positions, entries, timed reading
 * intervals, per-book appearance and book groups live in tables tied to books by foreign keys, so
 * deleting a book row cascades to them. Every file operation, group change and backup merge runs
 * under one shared lock, and backup merges and snapshots also run inside database transactions. A
 * merge that fails removes any files it moved into the library.
 */
package com.calrelix.reader.data

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import com.calrelix.reader.ui.BookAppearance
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.text.DateFormat
import java.time.Instant
import java.time.ZoneId
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * Owns the database helper, so callers must close it when done; closing ends the helper's
 * connections but leaves the files in place.
 */
class LibraryStore(context: Context) : Closeable {
    /**
     * The application context is kept rather than the one passed in, so the store does not hold on
     * to a screen's context.
     */
    private val context = context.applicationContext
    private val helper = LibraryDatabase(this.context)
    /**
     * Book and cover files live here; deletePrivateFile refuses to remove anything whose canonical
     * path is outside this folder.
     */
    private val libraryDir = File(this.context.filesDir, "library")

    /**
     * Returns null when the book has no saved appearance, so callers can fall back to their global
     * defaults. Booleans are stored as 0 or 1 and read back as non-zero.
     */
    fun loadBookAppearance(bookId: String): BookAppearance? {
        return helper.readableDatabase.query("book_appearance", null, "book_id = ?", arrayOf(bookId), null, null, null).use { cursor ->
            if (!cursor.moveToFirst()) return null
            BookAppearance(
                fontSize = cursor.getFloat(cursor.getColumnIndexOrThrow("font_size")),
                lineSpacing = cursor.getFloat(cursor.getColumnIndexOrThrow("line_spacing")),
                margin = cursor.getFloat(cursor.getColumnIndexOrThrow("margin")),
                theme = cursor.string("theme"),
                serif = cursor.int("serif") != 0,
                doublePage = cursor.int("double_page") != 0,
                headingsOnNewPage = cursor.int("headings_on_new_page") != 0,
            )
        }
    }

    /**
     * Passing null clears the book's own appearance instead of storing one.
     */
    fun saveBookAppearance(bookId: String, appearance: BookAppearance?) {
        val db = helper.writableDatabase
        if (appearance == null) {
            db.delete("book_appearance", "book_id = ?", arrayOf(bookId))
            return
        }
        val values = ContentValues().apply {
            put("book_id", bookId)
            put("font_size", appearance.fontSize)
            put("line_spacing", appearance.lineSpacing)
            put("margin", appearance.margin)
            put("theme", appearance.theme)
            put("serif", if (appearance.serif) 1 else 0)
            put("double_page", if (appearance.doublePage) 1 else 0)
            put("headings_on_new_page", if (appearance.headingsOnNewPage) 1 else 0)
        }
        // insertWithOnConflict reports a failed write, such as a value outside the table's CHECK
        // ranges, by returning -1 instead of throwing, so the failure is turned into an exception
        // here. A second save for the same book replaces the first row through the primary key.
        if (db.insertWithOnConflict("book_appearance", null, values, SQLiteDatabase.CONFLICT_REPLACE) == -1L) {
            throw SQLiteException("Kitap görünümü kaydedilemedi.")
        }
    }

    /**
     * Most recently opened books come first; books never opened keep last_opened at 0 and fall
     * back to newest added, then title ignoring case.
     */
    fun books(): List<Book> = helper.readableDatabase.query(
        "books",
        null,
        null,
        null,
        null,
        null,
        "last_opened DESC, added_at DESC, title COLLATE NOCASE ASC",
    ).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.book()) } }

    /**
     * Runs under the file lock, so it does not interleave with a merge or group save on another
     * thread. Groups come out oldest first, with ties broken by id.
     */
    fun bookGroups(): List<BookGroup> = withBackupLock {
        val db = helper.readableDatabase
        // Rows are ordered by group and position, and groupBy keeps that order, so each group's
        // book list comes out in its saved order.
        val memberships = db.query("group_books", arrayOf("group_id", "book_id"), null, null, null, null, "group_id, position").use { cursor ->
            buildList { while (cursor.moveToNext()) add(cursor.getString(0) to cursor.getString(1)) }
        }.groupBy({ it.first }, { it.second })
        db.query("book_groups", null, null, null, null, null, "created_at ASC, id ASC").use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    val id = cursor.string("id")
                    // A group with no membership rows gets an empty book list rather than being
                    // dropped.
                    add(BookGroup(id, cursor.string("name"), cursor.string("kind"), memberships[id].orEmpty(), cursor.long("created_at")))
                }
            }
        }
    }

    /**
     * The group passes through validatedBookGroup before anything is written. The limit checks and
     * the writes share one transaction, so a failed check or insert leaves both tables as they
     * were.
     */
    fun saveBookGroup(group: BookGroup) = withBackupLock {
        val value = validatedBookGroup(group)
        val db = helper.writableDatabase
        db.beginTransaction()
        try {
            db.saveValidatedBookGroup(value)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Reads the current groups and books inside the caller's transaction so the limits are checked
     * against the same state that gets written.
     */
    private fun SQLiteDatabase.saveValidatedBookGroup(group: BookGroup) {
        val current = bookGroups()
        val exists = current.any { it.id == group.id }
        // Renaming or editing an existing group is allowed at the group limit; only a new id is
        // refused once the limit is reached.
        require(exists || current.size < MAX_BOOK_GROUPS) { "Grup sayısı sınırı aşıldı." }
        // The group's own old memberships are left out of the count because they will be replaced.
        // For example, with other groups holding 40 memberships and this group saving 10, the
        // total checked is 50.
        require(current.filter { it.id != group.id }.sumOf { it.bookIds.size } + group.bookIds.size <= MAX_GROUP_MEMBERSHIPS) { "Grup üyeliği sınırı aşıldı." }
        val existingIds = books().mapTo(HashSet(), Book::id)
        // Every member must already be a stored book; group_books also has foreign keys, but this
        // check gives a clearer error first.
        require(group.bookIds.all(existingIds::contains)) { "Gruptaki kitap kütüphanede bulunamadı." }
        writeBookGroup(group, exists)
    }

    /**
     * Existing groups are updated in place so their row and created_at survive; new ones are
     * inserted and fail loudly on a clashing id.
     */
    private fun SQLiteDatabase.writeBookGroup(group: BookGroup, exists: Boolean) {
        val values = ContentValues().apply {
            put("id", group.id)
            put("name", group.name)
            put("kind", group.kind)
            put("created_at", group.createdAt)
        }
        if (exists) update("book_groups", values, "id = ?", arrayOf(group.id))
        else insertOrThrow("book_groups", null, values)
        // Memberships are replaced wholesale rather than diffed: all old rows go, then the list is
        // reinserted.
        delete("group_books", "group_id = ?", arrayOf(group.id))
        group.bookIds.forEachIndexed { index, bookId ->
            insertOrThrow("group_books", null, ContentValues().apply {
                put("group_id", group.id)
                put("book_id", bookId)
                // The list index becomes the position, so bookIds [b, a] store b at 0 and a at 1.
                // A book listed twice breaks the (group_id, book_id) key, insertOrThrow throws,
                // and the transaction is rolled back.
                put("position", index)
            })
        }
    }

    /**
     * Membership rows go with it through the ON DELETE CASCADE on group_books, which works because
     * onConfigure turns foreign keys on.
     */
    fun deleteBookGroup(id: String) {
        withBackupLock<Unit> {
            helper.writableDatabase.delete("book_groups", "id = ?", arrayOf(id))
        }
    }

    /**
     * Checks the size the provider reports before copying anything. An unknown size (-1) passes
     * here and is caught by the byte count in copyAndHash.
     */
    fun importBook(uri: Uri): Book {
        val source = sourceDetails(uri)
        if (source.size > MAX_BOOK_BYTES) throw IOException("Kitap en fazla 150 MB olabilir.")
        val input = context.contentResolver.openInputStream(uri) ?: throw IOException("Seçilen dosya okunamadı.")
        return input.use { importStream(it, source.name, demo = false) }
    }

    /**
     * Demo books go through the same import path but are flagged demo. A missing file reports
     * length 0 and then fails when its stream is opened.
     */
    fun installDemo(file: File): Book {
        if (file.length() > MAX_BOOK_BYTES) throw IOException("Kitap en fazla 150 MB olabilir.")
        return file.inputStream().use { importStream(it, file.name, demo = true) }
    }

    /**
     * The stored row is read again so the format and path come from the database, not from a
     * possibly stale Book the caller holds.
     */
    fun openEpub(book: Book): EpubDocument {
        val stored = findBook(book.id) ?: throw IOException("Kitap kütüphanede bulunamadı.")
        if (stored.format != "EPUB") throw IllegalArgumentException("Bu kitap EPUB biçiminde değil.")
        val document = EpubParser.parse(File(stored.filePath))
        // Books from before rich_layout existed use the older chapter numbering. The first open
        // converts the book's saved chapter and all its entries to the new numbering in one
        // transaction, and then sets the flag so the conversion is not repeated.
        if (!stored.richLayout) {
            val db = helper.writableDatabase
            db.beginTransaction()
            try {
                // The flag is checked again inside the transaction, so a second caller that raced
                // past the first check does not map chapters twice.
                val current = findBook(stored.id) ?: throw IOException("Kitap kütüphanede bulunamadı.")
                if (!current.richLayout) {
                    val oldEntries = entries(stored.id)
                    // Each entry keeps an existing backup key, or gets one computed from its
                    // unmapped values and the file hash. This keeps the key stable after the
                    // chapter changes, so later backups still match the same entry.
                    val backupKeys = backupEntryKeys()
                    val contentHash = LibraryBackup.sha256(File(current.filePath))
                    db.update(
                        "books",
                        ContentValues().apply {
                            put("chapter", document.openEpubMapped(current.chapter))
                            put("rich_layout", 1)
                        },
                        "id = ?",
                        arrayOf(stored.id),
                    )
                    oldEntries.forEach { entry ->
                        db.update(
                            "entries",
                            ContentValues().apply {
                                put("chapter", document.openEpubMapped(entry.chapter))
                                put("backup_key", backupKeys[entry.id] ?: LibraryBackup.entryKey(entry, contentHash))
                            },
                            "id = ?",
                            arrayOf(entry.id.toString()),
                        )
                    }
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
        return document
    }

    /**
     * Maps an old chapter index through legacyChapterMap and clamps indexes past the map's end.
     * For example, with map [0, 0, 1] and 5 chapters, chapter 2 becomes 1 and chapter 9 becomes 4.
     */
    private fun EpubDocument.openEpubMapped(chapter: Int): Int = legacyChapterMap.getOrNull(chapter) ?: chapter.coerceIn(0, chapters.lastIndex)

    /**
     * NaN and infinite progress are rejected; finite values outside 0 to 1 are clamped instead. An
     * unknown book id updates no rows and raises no error.
     */
    fun savePosition(bookId: String, chapter: Int, offset: Int, progress: Float) {
        require(chapter >= 0 && offset >= 0 && !progress.isInfinite() && !progress.isNaN()) { "Okuma konumu geçersiz." }
        helper.writableDatabase.update(
            "books",
            ContentValues().apply {
                put("chapter", chapter)
                put("text_offset", offset)
                put("progress", progress.coerceIn(0f, 1f))
                // Updating last_opened here is what moves the book to the top of books().
                put("last_opened", System.currentTimeMillis())
            },
            "id = ?",
            arrayOf(bookId),
        )
    }

    /**
     * Zero seconds returns before touching the database.
     */
    fun addReadingTime(bookId: String, seconds: Long) {
        require(seconds >= 0) { "Okuma süresi negatif olamaz." }
        if (seconds == 0L) return
        // The increment happens in SQL, so concurrent additions are not lost to a read-then-write
        // race.
        helper.writableDatabase.compileStatement(
            "UPDATE books SET reading_seconds = reading_seconds + ? WHERE id = ?",
        ).use {
            it.bindLong(1, seconds)
            it.bindString(2, bookId)
            it.executeUpdateDelete()
        }
    }

    /**
     * Dates are ISO local dates from LocalDate.toString, so ordering by the text is also
     * chronological, and each day appears once with its total seconds.
     */
    fun readingDays(): List<ReadingDay> = helper.readableDatabase.rawQuery(
        "SELECT date, SUM(seconds) FROM reading_intervals GROUP BY date ORDER BY date",
        null,
    ).use {
        buildList { while (it.moveToNext()) add(ReadingDay(it.getString(0), it.getLong(1))) }
    }

    /**
     * An end in the future is cut back to now. A negative start, an empty or reversed range, or
     * anything under one second is dropped without writing.
     */
    fun recordReadingInterval(bookId: String, startMillis: Long, endMillis: Long) {
        val end = minOf(endMillis, System.currentTimeMillis())
        if (startMillis < 0 || end <= startMillis || end - startMillis < 1_000) return
        val zone = ZoneId.systemDefault()
        val intervals = mutableListOf<ReadingInterval>()
        var allocated = 0L
        var cursor = startMillis
        // Split the session at local midnights so every day gets its own interval.
        while (cursor < end) {
            val date = Instant.ofEpochMilli(cursor).atZone(zone).toLocalDate()
            val nextMillis = date.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
            val next = minOf(end, nextMillis)
            // Seconds are counted from the session start and only the new part goes to each day,
            // so rounding never loses time. For example, 23:59:30.4 to 00:01:00.0 gives 29 seconds
            // at midnight; the total at the end is 89, so the next day gets 60.
            val total = (next - startMillis) / 1_000
            val seconds = total - allocated
            if (seconds > 0) intervals += ReadingInterval(UUID.randomUUID().toString(), date.toString(), seconds)
            allocated = total
            cursor = next
        }
        val db = helper.writableDatabase
        db.beginTransaction()
        try {
            // Intervals have no foreign key to books, so the book's existence is checked here to
            // avoid orphan rows.
            if (findBook(bookId) != null) {
                // This uses the same writable connection, so the book's total and the daily rows
                // commit or roll back together.
                addReadingTime(bookId, allocated)
                intervals.forEach { db.insertReadingInterval(it) }
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Sorted by date and then id, so the backup list comes out in the same order each time for the
     * same data.
     */
    internal fun backupReadingIntervals(): List<ReadingInterval> = helper.readableDatabase
        .query("reading_intervals", arrayOf("id", "date", "seconds"), null, null, null, null, "date, id")
        .use { buildList { while (it.moveToNext()) add(ReadingInterval(it.getString(0), it.getString(1), it.getLong(2))) } }

    private fun SQLiteDatabase.insertReadingInterval(interval: ReadingInterval) {
        insertOrThrow("reading_intervals", null, ContentValues().apply {
            put("id", interval.id)
            put("date", interval.date)
            put("seconds", interval.seconds)
        })
    }

    /**
     * Flips 1 to 0 and any other value to 1 within one statement.
     */
    fun toggleFavorite(bookId: String) {
        helper.writableDatabase.compileStatement(
            "UPDATE books SET favorite = CASE favorite WHEN 1 THEN 0 ELSE 1 END WHERE id = ?",
        ).use {
            it.bindString(1, bookId)
            it.executeUpdateDelete()
        }
    }

    /**
     * Null returns the entries of every book; newest first, with the row id breaking ties between
     * entries with equal timestamps.
     */
    fun entries(bookId: String? = null): List<ReadingEntry> = helper.readableDatabase.query(
        "entries",
        null,
        if (bookId == null) null else "book_id = ?",
        bookId?.let { arrayOf(it) },
        null,
        null,
        "created_at DESC, id DESC",
    ).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.entry()) } }

    /**
     * The kind must be one of ENTRY_KINDS. A point entry such as a bookmark defaults endOffset to
     * offset, giving an empty range.
     */
    fun addEntry(
        bookId: String,
        kind: String,
        chapter: Int,
        offset: Int,
        endOffset: Int = offset,
        quote: String = "",
        note: String = "",
        color: String = "gold",
    ): ReadingEntry {
        require(kind in ENTRY_KINDS) { "Okuma kaydı türü geçersiz." }
        require(chapter >= 0 && offset >= 0 && endOffset >= offset) { "Okuma kaydı konumu geçersiz." }
        val now = System.currentTimeMillis()
        // The autoincrement row id returned by the insert becomes the entry's id. A missing
        // book_id makes insertOrThrow fail on the foreign key.
        val id = helper.writableDatabase.insertOrThrow(
            "entries",
            null,
            ContentValues().apply {
                put("book_id", bookId)
                put("kind", kind)
                put("chapter", chapter)
                put("text_offset", offset)
                put("end_offset", endOffset)
                put("quote", quote)
                put("note", note)
                put("color", color)
                put("created_at", now)
            },
        )
        return ReadingEntry(id, bookId, kind, chapter, offset, endOffset, quote, note, color, now)
    }

    /**
     * Only the note changes; the quote, range and creation time stay as first saved.
     */
    fun updateEntry(id: Long, note: String) {
        helper.writableDatabase.update(
            "entries",
            ContentValues().apply { put("note", note) },
            "id = ?",
            arrayOf(id.toString()),
        )
    }

    fun removeEntry(id: Long) {
        helper.writableDatabase.delete("entries", "id = ?", arrayOf(id.toString()))
    }

    /**
     * Runs under the file lock so an import or merge cannot touch the same files halfway through.
     * The Book passed in only supplies the id; paths come from the stored row.
     */
    fun deleteBook(book: Book) {
        synchronized(FILE_OPERATIONS) {
            val stored = findBook(book.id) ?: return
            // Entries, appearance and group memberships go with the book row through ON DELETE
            // CASCADE; the files are removed afterwards.
            helper.writableDatabase.delete("books", "id = ?", arrayOf(stored.id))
            deletePrivateFile(stored.filePath)
            stored.coverPath?.let(::deletePrivateFile)
        }
    }

    /**
     * Builds a Markdown export of every entry grouped by book, with dates formatted for the
     * Turkish locale.
     */
    fun exportNotes(): String {
        val allEntries = entries().groupBy { it.bookId }
        val dateFormat = DateFormat.getDateTimeInstance(
            DateFormat.SHORT,
            DateFormat.SHORT,
            Locale("tr", "TR"),
        )
        return buildString {
            appendLine("# Calrelix — Okuma kayıtları")
            appendLine()
            if (allEntries.isEmpty()) {
                appendLine("Henüz okuma kaydı yok.")
            }
            // Books keep the order of books(), and books with no entries are skipped entirely.
            books().forEach { book ->
                val entries = allEntries[book.id] ?: return@forEach
                appendLine("## ${book.title.markdown()}")
                appendLine()
                if (book.author.isNotBlank()) {
                    appendLine(book.author.markdown())
                    appendLine()
                }
                entries
                    .sortedWith(compareBy<ReadingEntry> { it.chapter }.thenBy { it.offset }.thenBy { it.createdAt })
                    .forEach { entry ->
                        val kind = when (entry.kind) {
                            "highlight" -> "Vurgu"
                            "character" -> "Karakter"
                            "bookmark" -> "Yer imi"
                            else -> "Not"
                        }
                        // For PDFs the stored chapter is a zero-based page index, so chapter 0
                        // prints as page 1.
                        val location = if (book.format == "PDF") {
                            "Sayfa ${entry.chapter + 1}"
                        } else {
                            "Bölüm ${entry.chapter + 1}, metin konumu ${entry.offset}"
                        }
                        appendLine("### $kind · $location")
                        appendLine()
                        if (entry.quote.isNotBlank()) {
                            // Each quote line gets its own "> " prefix so a multi-line quote stays
                            // one block quote.
                            entry.quote.lineSequence().forEach { appendLine("> ${it.markdown()}") }
                            appendLine()
                        }
                        if (entry.note.isNotBlank()) {
                            appendLine(entry.note.markdown())
                            appendLine()
                        }
                        appendLine("_${dateFormat.format(Date(entry.createdAt))}_")
                        appendLine()
                    }
            }
        }
    }

    /**
     * Closes the helper's connections; calls made after this reopen the database when a connection
     * is next requested.
     */
    override fun close() = helper.close()

    /**
     * JVM monitors are reentrant, so code already holding this lock can call other locked methods,
     * as saveBookGroup does through bookGroups().
     */
    internal fun <T> withBackupLock(action: () -> T): T = synchronized(FILE_OPERATIONS) {
        action()
    }

    /**
     * Wraps the action in a transaction so every read it makes sees one consistent state. The
     * result is returned after the transaction ends.
     */
    internal fun <T> withBackupSnapshot(action: () -> T): T = withBackupLock {
        val db = helper.readableDatabase
        db.beginTransaction()
        try {
            val result = action()
            db.setTransactionSuccessful()
            result
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Only entries that already carry a key are listed; the rest get a key computed on demand by
     * the callers.
     */
    internal fun backupEntryKeys(): Map<Long, String> = helper.readableDatabase.query(
        "entries",
        arrayOf("id", "backup_key"),
        "backup_key IS NOT NULL",
        null,
        null,
        null,
        null,
    ).use { cursor -> buildMap { while (cursor.moveToNext()) put(cursor.getLong(0), cursor.getString(1)) } }

    /**
     * Throws through EpubParser or validatePdf when a staged file is not a readable book; returns
     * nothing on success.
     */
    internal fun validateBackupBook(file: File, format: String) {
        if (format == "EPUB") EpubParser.parse(file) else validatePdf(file)
    }

    /**
     * Merges a backup into the library without overwriting anything already stored. Books are
     * matched by content hash, and entries by backup key. Groups are matched by id, and reading
     * intervals too, which must agree with what is already stored. New files are moved in from
     * staged, and all database changes plus completePreferences commit together or not at all.
     * Returns how many books, entries and groups were added.
     */
    internal fun mergeBackup(
        incoming: List<Book>,
        records: List<Pair<String, ReadingEntry>>,
        staged: Map<String, File>,
        intervals: List<ReadingInterval>,
        appearances: Map<String, BookAppearance>,
        groups: List<BookGroup>,
        completePreferences: () -> Unit,
    ): BackupResult = withBackupLock {
        // Every file moved into the library is recorded here so a rollback can delete it again.
        val created = mutableListOf<File>()
        val db = helper.writableDatabase
        var addedBooks = 0
        var addedEntries = 0
        var addedGroups = 0
        db.beginTransaction()
        try {
            // An interval id that exists with different data means two unrelated histories, and
            // the whole merge is refused before any change.
            val intervalsById = backupReadingIntervals().associateBy(ReadingInterval::id)
            intervals.forEach { interval ->
                val stored = intervalsById[interval.id]
                if (stored != null && stored != interval) throw IOException("Yedekte günlük kayıt kimliği çakışıyor.")
            }
            ensureDirectory(libraryDir)
            val existingBooks = books()
            // Hashes every stored book file, so a merge costs a full read of the library.
            val hashByBookId = existingBooks.associate { it.id to LibraryBackup.sha256(File(it.filePath)) }
            // Backup book ids are content hashes, so stored books are matched by the hash of their file.
            val existingBooksByHash = existingBooks.associateBy { hashByBookId.getValue(it.id) }
            val bookIds = mutableMapOf<String, String>()
            // Keyed by the backup's book id: the legacy chapter map and last chapter index of
            // books stored here in the new layout but backed up in the old one.
            val legacyMappings = mutableMapOf<String, Pair<List<Int>, Int>>()
            incoming.forEach { book ->
                val existing = existingBooksByHash[book.id]
                if (existing != null) {
                    bookIds[book.id] = existing.id
                    if (book.format == "EPUB") {
                        if (!existing.richLayout && book.richLayout) {
                            // The stored copy is still in the old layout while the backup's
                            // entries use the new one, so it is converted first; openEpub's own
                            // transaction nests in this one.
                            openEpub(existing)
                        }
                        // The reverse case: the backup's entries use the old numbering, so their
                        // chapters are mapped when they are inserted below.
                        if (existing.richLayout && !book.richLayout) {
                            val restored = EpubParser.parse(staged.getValue(book.filePath))
                            legacyMappings[book.id] = restored.legacyChapterMap to restored.chapters.lastIndex
                        }
                    }
                    return@forEach
                }
                // A book not present here is installed with its file and cover and keeps the
                // backup's id.
                val file = installBackupFile(staged, book, created, book.filePath)
                val cover = book.coverPath?.let { installBackupFile(staged, book, created, it) }
                db.insertOrThrow("books", null, values(book.copy(filePath = file.path, coverPath = cover?.path)))
                bookIds[book.id] = book.id
                addedBooks++
            }
            // A restored appearance is only written where the matching book has none, so local
            // settings win.
            appearances.forEach { (oldBookId, appearance) ->
                val newBookId = bookIds.getValue(oldBookId)
                if (loadBookAppearance(newBookId) == null) saveBookAppearance(newBookId, appearance)
            }
            val storedKeys = backupEntryKeys()
            // Keys for the entries already stored; any backup record whose key is in this set is
            // skipped as a duplicate.
            val existingKeys = entries().mapTo(mutableSetOf()) { entry ->
                storedKeys[entry.id] ?: LibraryBackup.entryKey(entry, hashByBookId.getValue(entry.bookId))
            }
            records.forEach { (key, entry) ->
                if (existingKeys.add(key)) {
                    // For example, with legacy map [0, 0, 1] and last chapter 4, a backed-up entry
                    // at chapter 1 is stored at chapter 0 and one at chapter 7 at chapter 4.
                    val chapter = legacyMappings[entry.bookId]?.let { (mapping, lastChapter) ->
                        mapping.getOrNull(entry.chapter) ?: entry.chapter.coerceIn(0, lastChapter)
                    } ?: entry.chapter
                    db.insertOrThrow("entries", null, ContentValues().apply {
                        put("book_id", bookIds.getValue(entry.bookId))
                        put("kind", entry.kind)
                        put("chapter", chapter)
                        put("text_offset", entry.offset)
                        put("end_offset", entry.endOffset)
                        put("quote", entry.quote)
                        put("note", entry.note)
                        put("color", entry.color)
                        put("created_at", entry.createdAt)
                        put("backup_key", key)
                    })
                    addedEntries++
                }
            }
            intervals.forEach { interval -> if (interval.id !in intervalsById) db.insertReadingInterval(interval) }
            val currentGroups = bookGroups()
            val currentGroupIds = currentGroups.mapTo(mutableSetOf(), BookGroup::id)
            // Only groups with unknown ids are added, and their member ids are rewritten to the
            // local ids of the matched books. getValue throws for a member missing from the merged
            // books, which aborts the merge.
            val groupsToInsert = groups.filter { it.id !in currentGroupIds }.map { group ->
                validatedBookGroup(group.copy(bookIds = group.bookIds.map(bookIds::getValue)))
            }
            // The limits count existing groups plus new ones, because existing groups are never
            // changed by a merge.
            require(currentGroups.size + groupsToInsert.size <= MAX_BOOK_GROUPS) { "Grup sayısı sınırı aşıldı." }
            require(currentGroups.sumOf { it.bookIds.size } + groupsToInsert.sumOf { it.bookIds.size } <= MAX_GROUP_MEMBERSHIPS) { "Grup üyeliği sınırı aşıldı." }
            val restoredBookIds = bookIds.values.toHashSet()
            require(groupsToInsert.all { group -> group.bookIds.all(restoredBookIds::contains) }) { "Gruptaki kitap kütüphanede bulunamadı." }
            groupsToInsert.forEach { group ->
                db.writeBookGroup(group, exists = false)
                addedGroups++
            }
            // Runs inside the transaction, so an exception from it rolls back the database merge
            // as well.
            completePreferences()
            db.setTransactionSuccessful()
        } catch (error: Throwable) {
            // Files moved into the library are removed again when the merge does not commit.
            try {
                // endTransaction without setTransactionSuccessful rolls back; the moved files are
                // deleted even if ending the transaction throws.
                db.endTransaction()
            } finally {
                created.forEach(File::delete)
            }
            throw error
        }
        // The commit happens in endTransaction, so a failure here also removes the moved files
        // before the error is passed on.
        try {
            db.endTransaction()
        } catch (error: Throwable) {
            created.forEach(File::delete)
            throw error
        }
        BackupResult(addedBooks, addedEntries, addedGroups)
    }

    /**
     * Moves a staged file into the library rather than copying it. The random suffix keeps names
     * unique, such as "<id>-<uuid>.epub" for a book file, or ".cover" for paths starting with
     * "covers/".
     */
    private fun installBackupFile(staged: Map<String, File>, book: Book, created: MutableList<File>, path: String): File {
        val source = staged[path] ?: throw IOException("Yedekte dosya eksik.")
        val target = File(libraryDir, "${book.id}-${UUID.randomUUID()}.${if (path.startsWith("covers/")) "cover" else book.format.lowercase(Locale.ROOT)}")
        if (!source.renameTo(target)) throw IOException("Yedek dosyası kaydedilemedi.")
        created += target
        return target
    }

    /**
     * Holds the file lock for the whole import so two imports of the same file cannot both pass
     * the duplicate check. The stream is copied to a temporary file first, then its format is
     * checked, and only then is it moved into the library and recorded.
     */
    private fun importStream(input: InputStream, displayName: String, demo: Boolean): Book = synchronized(FILE_OPERATIONS) {
        ensureDirectory(libraryDir)
        val importDir = File(context.cacheDir, "book-imports").apply { ensureDirectory(this) }
        val temp = File.createTempFile("import-", ".tmp", importDir)
        val createdFiles = mutableListOf<File>()
        var cover: File? = null
        var success = false
        try {
            val hash = copyAndHash(input, temp)
            // A file already in the library returns the stored book; the finally block still
            // deletes the temporary copy.
            findBook(hash)?.let { return it }
            val format = detectFormat(temp, displayName)
            val document = if (format == "EPUB") EpubParser.parse(temp) else null
            if (format == "PDF") validatePdf(temp)
            // A parser title that is blank or equal to the temp file's base name is treated as
            // missing, and the display name without its extension is used instead.
            val title = document?.title?.takeIf { it.isNotBlank() && it != temp.nameWithoutExtension }
                ?: displayName.substringBeforeLast('.').ifBlank { "Adsız kitap" }
            // The hash-based name means each distinct file maps to exactly one path in the
            // library.
            val bookFile = File(libraryDir, "$hash.${format.lowercase(Locale.ROOT)}")
            if (!temp.renameTo(bookFile)) throw IOException("Kitap özel depolama alanına kaydedilemedi.")
            createdFiles += bookFile
            // The cover is written to a temporary file first and then renamed, so a half-written
            // cover never appears under its final name.
            document?.cover?.takeIf { it.isNotEmpty() }?.let { bytes ->
                val tempCover = File.createTempFile("cover-", ".tmp", importDir)
                cover = tempCover
                tempCover.outputStream().use { it.write(bytes) }
                val coverFile = File(libraryDir, "$hash.cover")
                if (!tempCover.renameTo(coverFile)) throw IOException("Kitap kapağı kaydedilemedi.")
                createdFiles += coverFile
            }
            val book = Book(
                id = hash,
                title = title,
                author = document?.author.orEmpty(),
                format = format,
                filePath = bookFile.absolutePath,
                coverPath = cover?.let { File(libraryDir, "$hash.cover").absolutePath },
                demo = demo,
            )
            // If the insert fails, success stays false and the finally block deletes the book and
            // cover files already moved in.
            val db = helper.writableDatabase
            db.beginTransaction()
            try {
                db.insertOrThrow("books", null, values(book))
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            success = true
            book
        } catch (error: SecurityException) {
            throw IOException("Dosya parolalı, korumalı veya okuma izni bulunmuyor.", error)
        } catch (error: IllegalArgumentException) {
            throw IOException("Kitap bozuk veya desteklenmeyen bir biçimde.", error)
        } finally {
            // The temporary file is deleted every time; after a successful rename it no longer
            // exists and the delete does nothing.
            temp.delete()
            cover?.delete()
            if (!success) createdFiles.forEach(File::delete)
        }
    }

    /**
     * Copies in 32 KiB chunks, hashing and counting as it writes, so a stream without a known size
     * is still cut off past MAX_BOOK_BYTES.
     */
    private fun copyAndHash(input: InputStream, destination: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        var total = 0L
        destination.outputStream().use { output ->
            val buffer = ByteArray(32 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                // A zero-byte read is not end of stream, so the loop simply reads again.
                if (read == 0) continue
                total += read
                if (total > MAX_BOOK_BYTES) throw IOException("Kitap en fazla 150 MB olabilir.")
                digest.update(buffer, 0, read)
                output.write(buffer, 0, read)
            }
        }
        if (total == 0L) throw IOException("Seçilen dosya boş.")
        // Each byte is masked to 0 to 255 before formatting, so byte -1 becomes "ff"; the result
        // is always 64 lowercase hex characters.
        return digest.digest().joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }
    }

    /**
     * Content wins over the name: a PDF marker or ZIP signature in the first bytes decides first,
     * and the file extension is only a fallback.
     */
    private fun detectFormat(file: File, displayName: String): String {
        val header = ByteArray(1024)
        val count = file.inputStream().use { it.read(header) }.coerceAtLeast(0)
        // The marker is searched anywhere in the first 1024 bytes, not only at offset 0, so PDFs
        // with leading bytes are still recognised.
        if (String(header, 0, count, Charsets.ISO_8859_1).contains("%PDF-")) return "PDF"
        // EPUB files are ZIP archives and start with "PK".
        if (count >= 4 && header[0] == 0x50.toByte() && header[1] == 0x4b.toByte()) return "EPUB"
        // The extension check ignores case, so "Book.EPUB" is taken as EPUB; any other extension
        // is rejected.
        return when (displayName.substringAfterLast('.', "").lowercase(Locale.ROOT)) {
            "epub" -> "EPUB"
            "pdf" -> "PDF"
            else -> throw IOException("Yalnızca EPUB ve PDF kitaplar destekleniyor.")
        }
    }

    /**
     * Treats a PDF as usable only if the platform renderer opens it and its first page has a
     * positive size.
     */
    private fun validatePdf(file: File) {
        ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
            PdfRenderer(descriptor).use { renderer ->
                if (renderer.pageCount == 0) throw IOException("PDF içinde okunabilir sayfa bulunamadı.")
                renderer.openPage(0).use { page ->
                    if (page.width <= 0 || page.height <= 0) throw IOException("PDF sayfa boyutu geçersiz.")
                }
            }
        }
    }

    /**
     * Finds a display name and byte size for an import, using -1 for an unknown size.
     */
    private fun sourceDetails(uri: Uri): SourceDetails {
        if (uri.scheme == ContentResolver.SCHEME_FILE) {
            val file = File(uri.path ?: throw IOException("Dosya yolu bulunamadı."))
            return SourceDetails(file.name, file.length())
        }
        // The URI's last segment is the fallback name, in case the provider gives no metadata or
        // the query fails.
        var name = uri.lastPathSegment?.substringAfterLast('/') ?: "Adsız kitap"
        var size = -1L
        try {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (nameIndex >= 0 && !cursor.isNull(nameIndex)) name = cursor.getString(nameIndex)
                    val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                    if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) size = cursor.getLong(sizeIndex)
                }
            }
        } catch (error: Exception) {
            // Without provider metadata the name from the URI and an unknown size are used.
        }
        // The name is cut to 512 characters before it is used as a title fallback.
        return SourceDetails(name.take(512), size)
    }

    /**
     * Reads fresh from the database each time; null means no row has that id.
     */
    private fun findBook(id: String): Book? = helper.readableDatabase.query("books", null, "id = ?", arrayOf(id), null, null, null).use { cursor ->
        if (cursor.moveToFirst()) cursor.book() else null
    }

    /**
     * Both paths are resolved canonically first, so ".." parts or links cannot reach outside the
     * library folder. Directories and missing files are skipped.
     */
    private fun deletePrivateFile(path: String) {
        File(path).canonicalFile.takeIf { it.toPath().startsWith(libraryDir.canonicalFile.toPath()) && it.isFile }?.delete()
    }

    /**
     * Succeeds when the folder already exists or can be created, and throws otherwise.
     */
    private fun ensureDirectory(directory: File) {
        if (!directory.isDirectory && !directory.mkdirs()) throw IOException("Kitap depolama alanı oluşturulamadı.")
    }

    /**
     * The backslash is escaped first; otherwise the backslashes added for the other characters
     * would be doubled. For example, "a*b_c" becomes "a\*b\_c".
     */
    private fun String.markdown() = replace("\\", "\\\\")
        .replace("*", "\\*")
        .replace("_", "\\_")
        .replace("#", "\\#")
        .replace("[", "\\[")
        .replace("]", "\\]")

    /**
     * A size of -1 means the provider did not report one.
     */
    private data class SourceDetails(val name: String, val size: Long)

    /**
     * Schema version 6; onCreate builds the latest tables directly, and onUpgrade adds each later
     * change step by step.
     */
    private class LibraryDatabase(context: Context) : SQLiteOpenHelper(context, "library.db", null, 6) {
        // SQLite leaves foreign keys off by default; turning them on here is what makes all the ON
        // DELETE CASCADE clauses take effect.
        override fun onConfigure(db: SQLiteDatabase) = db.setForeignKeyConstraintsEnabled(true)

        // New installs start with rich_layout defaulting to 1, so every book added here uses the
        // current chapter numbering.
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                """
                CREATE TABLE books (
                    id TEXT PRIMARY KEY NOT NULL, title TEXT NOT NULL, author TEXT NOT NULL,
                    format TEXT NOT NULL, file_path TEXT NOT NULL, cover_path TEXT,
                    chapter INTEGER NOT NULL DEFAULT 0, text_offset INTEGER NOT NULL DEFAULT 0,
                    progress REAL NOT NULL DEFAULT 0, last_opened INTEGER NOT NULL DEFAULT 0,
                    added_at INTEGER NOT NULL, favorite INTEGER NOT NULL DEFAULT 0,
                    reading_seconds INTEGER NOT NULL DEFAULT 0, demo INTEGER NOT NULL DEFAULT 0,
                    rich_layout INTEGER NOT NULL DEFAULT 1
                )
                """.trimIndent(),
            )
            db.execSQL(
                """
                CREATE TABLE entries (
                    id INTEGER PRIMARY KEY AUTOINCREMENT, book_id TEXT NOT NULL,
                    kind TEXT NOT NULL, chapter INTEGER NOT NULL, text_offset INTEGER NOT NULL,
                    end_offset INTEGER NOT NULL, quote TEXT NOT NULL, note TEXT NOT NULL,
                    color TEXT NOT NULL DEFAULT 'gold', created_at INTEGER NOT NULL, backup_key TEXT,
                    FOREIGN KEY(book_id) REFERENCES books(id) ON DELETE CASCADE
                )
                """.trimIndent(),
            )
            db.execSQL("CREATE INDEX entries_book ON entries(book_id, created_at)")
            createReadingIntervals(db)
            createBookAppearance(db)
            createBookGroups(db)
        }

        // Each step runs when the old version is below it, so a version 1 database gets all five
        // changes in order.
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // Books that existed before this column are marked 0, so openEpub converts them the
            // first time they are opened.
            if (oldVersion < 2) db.execSQL("ALTER TABLE books ADD COLUMN rich_layout INTEGER NOT NULL DEFAULT 0")
            if (oldVersion < 3) db.execSQL("ALTER TABLE entries ADD COLUMN backup_key TEXT")
            if (oldVersion < 4) createReadingIntervals(db)
            if (oldVersion < 5) createBookAppearance(db)
            if (oldVersion < 6) createBookGroups(db)
        }

        private fun createBookGroups(db: SQLiteDatabase) {
            db.execSQL(
                """
                CREATE TABLE book_groups (
                    id TEXT PRIMARY KEY NOT NULL, name TEXT NOT NULL CHECK(length(name) BETWEEN 1 AND 100),
                    kind TEXT NOT NULL CHECK(kind IN ('series','collection')),
                    created_at INTEGER NOT NULL CHECK(created_at >= 0)
                )
                """.trimIndent(),
            )
            // The composite key stops a book appearing twice in a group, and UNIQUE(group_id,
            // position) stops two books sharing a slot.
            db.execSQL(
                """
                CREATE TABLE group_books (
                    group_id TEXT NOT NULL, book_id TEXT NOT NULL, position INTEGER NOT NULL CHECK(position >= 0),
                    PRIMARY KEY(group_id, book_id), UNIQUE(group_id, position),
                    FOREIGN KEY(group_id) REFERENCES book_groups(id) ON DELETE CASCADE,
                    FOREIGN KEY(book_id) REFERENCES books(id) ON DELETE CASCADE
                )
                """.trimIndent(),
            )
            db.execSQL("CREATE INDEX group_books_book ON group_books(book_id)")
        }

        // The CHECK ranges are the real limits for stored appearance; a value outside them makes
        // saveBookAppearance throw.
        private fun createBookAppearance(db: SQLiteDatabase) {
            db.execSQL(
                """
                CREATE TABLE book_appearance (
                    book_id TEXT PRIMARY KEY NOT NULL,
                    font_size REAL NOT NULL CHECK(font_size BETWEEN 14 AND 30),
                    line_spacing REAL NOT NULL CHECK(line_spacing BETWEEN 1.2 AND 2),
                    margin REAL NOT NULL CHECK(margin BETWEEN 16 AND 60),
                    theme TEXT NOT NULL CHECK(theme IN ('paper','white','night')),
                    serif INTEGER NOT NULL CHECK(serif IN (0,1)),
                    double_page INTEGER NOT NULL CHECK(double_page IN (0,1)),
                    headings_on_new_page INTEGER NOT NULL CHECK(headings_on_new_page IN (0,1)),
                    FOREIGN KEY(book_id) REFERENCES books(id) ON DELETE CASCADE
                )
                """.trimIndent(),
            )
        }

        // seconds must be positive, which matches recordReadingInterval skipping days with no
        // time.
        private fun createReadingIntervals(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE reading_intervals (id TEXT PRIMARY KEY NOT NULL, date TEXT NOT NULL, seconds INTEGER NOT NULL CHECK(seconds > 0))")
            db.execSQL("CREATE INDEX reading_intervals_date ON reading_intervals(date)")
        }
    }

    private companion object {
        /**
         * 150 MiB, which is 157,286,400 bytes.
         */
        const val MAX_BOOK_BYTES = 150L * 1024 * 1024
        /**
         * Shared through the companion object, so every LibraryStore in the process uses this one
         * lock.
         */
        val FILE_OPERATIONS = Any()
        /**
         * The only kinds addEntry accepts; exportNotes shows any other kind it reads as a note.
         */
        val ENTRY_KINDS = setOf("bookmark", "note", "highlight", "character")
    }
}

/**
 * getColumnIndexOrThrow throws IllegalArgumentException when a column is missing, so a schema
 * mismatch fails loudly instead of reading a wrong column.
 */
private fun Cursor.string(column: String): String = getString(getColumnIndexOrThrow(column))
private fun Cursor.int(column: String) = getInt(getColumnIndexOrThrow(column))
private fun Cursor.long(column: String) = getLong(getColumnIndexOrThrow(column))

/**
 * cover_path is the only nullable column read here, so it is checked for NULL before reading;
 * integer flags become true for any non-zero value.
 */
private fun Cursor.book() = Book(
    id = string("id"),
    title = string("title"),
    author = string("author"),
    format = string("format"),
    filePath = string("file_path"),
    coverPath = getColumnIndexOrThrow("cover_path").let { index -> if (isNull(index)) null else getString(index) },
    chapter = int("chapter"),
    offset = int("text_offset"),
    progress = getFloat(getColumnIndexOrThrow("progress")),
    lastOpened = long("last_opened"),
    addedAt = long("added_at"),
    favorite = int("favorite") != 0,
    readingSeconds = long("reading_seconds"),
    demo = int("demo") != 0,
    richLayout = int("rich_layout") != 0,
)

/**
 * Maps one entries row to a ReadingEntry; backup_key is not read and stays database-only.
 */
private fun Cursor.entry() = ReadingEntry(
    id = long("id"),
    bookId = string("book_id"),
    kind = string("kind"),
    chapter = int("chapter"),
    offset = int("text_offset"),
    endOffset = int("end_offset"),
    quote = string("quote"),
    note = string("note"),
    color = string("color"),
    createdAt = long("created_at"),
)

/**
 * The inverse of Cursor.book(): booleans are written as 0 or 1, and a null coverPath is stored as
 * SQL NULL.
 */
private fun values(book: Book) = ContentValues().apply {
    put("id", book.id)
    put("title", book.title)
    put("author", book.author)
    put("format", book.format)
    put("file_path", book.filePath)
    put("cover_path", book.coverPath)
    put("chapter", book.chapter)
    put("text_offset", book.offset)
    put("progress", book.progress)
    put("last_opened", book.lastOpened)
    put("added_at", book.addedAt)
    put("favorite", if (book.favorite) 1 else 0)
    put("reading_seconds", book.readingSeconds)
    put("demo", if (book.demo) 1 else 0)
    put("rich_layout", if (book.richLayout) 1 else 0)
}
