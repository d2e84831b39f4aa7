/*
 * Packs the reading library into a zip archive and reads such archives back. export takes all data
 * from LibraryStore inside its snapshot block, checks counts and sizes, names each book and cover
 * by the SHA-256 of the book file, and writes a JSON manifest followed by the files. inspect and
 * restore both go through validated, which copies the input into a fresh cache directory, extracts
 * and checks each member against the manifest, and passes a ValidatedArchive to a callback before
 * deleting the directory. restore hands that archive to the store under its backup lock and
 * replaces the "reading" preferences, writing the old ones back if anything throws. Failures reach
 * callers as IOException, with non-IO errors from the validated parsing step wrapped in one.
 */
package com.calrelix.reader.data

import android.content.Context
import android.content.SharedPreferences
import com.calrelix.reader.ui.BookAppearance
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FilterOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.time.LocalDate
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

class LibraryBackup(
    context: Context,
    private val store: LibraryStore,
) {
    /**
     * Keeps the application context, so the instance holds no reference to the caller's activity
     * or service.
     */
    private val context = context.applicationContext
    /**
     * Looked up on every access rather than stored; both export and restore read and write the
     * same "reading" file through it.
     */
    private val preferences: SharedPreferences
        get() = context.getSharedPreferences("reading", Context.MODE_PRIVATE)

    /**
     * All store reads and every limit check happen before anything is written to output, so a
     * rejected export writes nothing.
     */
    fun export(output: OutputStream) = store.withBackupSnapshot {
        val books = store.books()
        val entries = store.entries()
        val readingIntervals = store.backupReadingIntervals()
        val groups = store.bookGroups()
        checkBackup(
            books.size <= MAX_BOOKS &&
                entries.size <= MAX_ENTRIES &&
                readingIntervals.size <= MAX_ENTRIES
        )
        checkBackup(
            groups.size <= MAX_BOOKS &&
                groups.sumOf { it.bookIds.size } <= MAX_ENTRIES
        )
        // Each book's content hash becomes its archive id and file name. Two books with
        // byte-identical files would share one name, so the next check rejects the export.
        val refs = books.associate { it.id to sha256(File(it.filePath)) }
        checkBackup(refs.values.toSet().size == books.size)
        val files = linkedMapOf<String, File>()
        val manifest = JSONObject().put("format", "calrelix-library").put("version", 1)
        val bookJson = JSONArray()
        for (book in books) {
            val ref = refs.getValue(book.id)
            // For example, an EPUB whose file hashes to h is stored as "books/h.epub". This is the
            // only shape SAFE_PATH and validated accept for a book.
            val bookPath = "books/$ref.${book.format.lowercase()}"
            val coverPath = book.coverPath?.let { "covers/$ref.cover" }
            files[bookPath] = File(book.filePath)
            // The !! holds because coverPath is non-null only when book.coverPath is.
            if (coverPath != null) files[coverPath] = File(book.coverPath!!)
            val record = JSONObject()
                .put("id", ref).put("title", book.title).put("author", book.author)
                .put("format", book.format).put("file", bookPath)
                .put("cover", coverPath ?: JSONObject.NULL).put("chapter", book.chapter)
                .put("offset", book.offset).put("progress", book.progress)
                .put("lastOpened", book.lastOpened).put("addedAt", book.addedAt)
                .put("favorite", book.favorite).put("readingSeconds", book.readingSeconds)
                .put("demo", book.demo).put("richLayout", book.richLayout)
            // Only books with a stored appearance get this key; validated treats it as optional.
            store.loadBookAppearance(book.id)?.let { record.put("appearance", encodeAppearance(it)) }
            bookJson.put(record)
        }
        val entryJson = JSONArray()
        // A key the store already holds for an entry is reused. Otherwise entryKey derives one
        // from the book hash and the entry's fields, so exporting the same data twice gives the
        // same key.
        val entryKeys = store.backupEntryKeys()
        for (entry in entries) {
            val ref = refs.getValue(entry.bookId)
            entryJson.put(
                JSONObject()
                    .put("key", entryKeys[entry.id] ?: entryKey(entry, ref))
                    .put("book", ref)
                    .put("kind", entry.kind).put("chapter", entry.chapter)
                    .put("offset", entry.offset).put("endOffset", entry.endOffset)
                    .put("quote", entry.quote).put("note", entry.note)
                    .put("color", entry.color).put("createdAt", entry.createdAt),
            )
        }
        // Each file must be a non-empty regular file under its per-kind limit, and the running
        // total must stay within MAX_ARCHIVE_BYTES. The hash recorded here is what validated
        // compares against after extraction.
        var totalBytes = 0L
        val fileJson = JSONArray()
        for ((path, file) in files) {
            val size = file.length()
            checkBackup(file.isFile && size > 0 && size <= memberLimit(path))
            totalBytes += size
            checkBackup(totalBytes <= MAX_ARCHIVE_BYTES)
            fileJson.put(JSONObject().put("path", path).put("size", size).put("sha256", sha256(file)))
        }
        manifest.put("books", bookJson).put("entries", entryJson).put("files", fileJson)
        // Each preference value is tagged with its type, so Int, Long and Float can be told apart
        // on restore.
        manifest.put("preferences", encodePreferences(preferences.all))
        val intervalJson = JSONArray()
        for (interval in readingIntervals) {
            intervalJson.put(
                JSONObject()
                    .put("id", interval.id)
                    .put("date", interval.date)
                    .put("seconds", interval.seconds),
            )
        }
        manifest.put("readingIntervals", intervalJson)
        val groupJson = JSONArray()
        for (group in groups) {
            // Groups are written as validatedBookGroup returns them. Book ids go through
            // refs.getValue, which throws NoSuchElementException for an id that is not one of the
            // exported books.
            val checked = validatedBookGroup(group)
            groupJson.put(
                JSONObject()
                    .put("id", checked.id)
                    .put("name", checked.name)
                    .put("kind", checked.kind)
                    .put("createdAt", checked.createdAt)
                    .put("books", JSONArray(checked.bookIds.map(refs::getValue))),
            )
        }
        manifest.put("groups", groupJson)
        // The manifest has its own size cap and also counts toward the archive total. The files
        // already fill totalBytes.
        val manifestBytes = manifest.toString().toByteArray()
        checkBackup(
            manifestBytes.size <= MAX_MANIFEST_BYTES &&
                totalBytes + manifestBytes.size <= MAX_ARCHIVE_BYTES,
        )

        // Caps the number of bytes written to the destination and leaves it open on close.
        val countingOutput = object : FilterOutputStream(output) {
            private var written = 0L

            // The counter is raised before the check, so the write that would cross the cap throws
            // before reaching output.
            override fun write(value: Int) {
                written += 1
                checkBackup(written <= MAX_ARCHIVE_BYTES)
                output.write(value)
            }

            // This counts compressed bytes as ZipOutputStream emits them, so the cap applies to
            // the archive as written and not to the source files.
            override fun write(bytes: ByteArray, offset: Int, count: Int) {
                written += count
                checkBackup(written <= MAX_ARCHIVE_BYTES)
                output.write(bytes, offset, count)
            }

            override fun close() {
                flush()
            }
        }
        // Closing the zip through use writes the zip's central directory; the wrapper's close then
        // only flushes. The manifest goes in first and the files follow in manifest order.
        ZipOutputStream(countingOutput).use { zip ->
            zip.putNextEntry(ZipEntry("manifest.json"))
            zip.write(manifestBytes)
            zip.closeEntry()
            for ((path, file) in files) {
                zip.putNextEntry(ZipEntry(path))
                file.inputStream().use { it.copyTo(zip) }
                zip.closeEntry()
            }
        }
    }

    /**
     * Returns counts only; the extracted files are deleted as soon as the lambda returns.
     */
    fun inspect(input: InputStream): BackupSummary = validated(input) { validated ->
        BackupSummary(validated.books.size, validated.entries.size, validated.groups.size)
    }

    /**
     * The whole merge, including the preference swap, runs inside the store's backup lock.
     */
    fun restore(input: InputStream): BackupResult = validated(input) { validated ->
        store.withBackupLock {
            // Copied with toMap so the snapshot is unaffected by the clear in writePreferences.
            val oldPreferences = preferences.all.toMap()
            try {
                store.mergeBackup(
                    validated.books,
                    validated.entries,
                    validated.files,
                    validated.intervals,
                    validated.appearances,
                    validated.groups,
                ) {
                    // The lambda throws when the commit reports failure, so a failed preference
                    // write reaches the catch below as an exception.
                    if (!writePreferences(validated.preferences)) throw IOException("Okuma ayarları kaydedilemedi.")
                }
            } catch (throwable: Exception) {
                // On any failure the earlier preferences are written back. If that commit fails
                // too, the second failure is attached as suppressed and the original exception is
                // still rethrown.
                if (!writePreferences(oldPreferences)) {
                    throwable.addSuppressed(IOException("Önceki ayarlar geri yazılamadı."))
                }
                throw throwable
            }
        }
    }

    /**
     * Every call works in its own UUID-named folder under cache/backup-staging, so concurrent
     * calls do not share files. The folder is removed in finally whatever happens.
     */
    private fun <T> validated(input: InputStream, block: (ValidatedArchive) -> T): T {
        val staging = File(context.cacheDir, "backup-staging")
        if (!staging.isDirectory && !staging.mkdirs()) throw IOException("Yedek geçici alanı oluşturulamadı.")
        val work = File(staging, UUID.randomUUID().toString())
        if (!work.mkdir()) throw IOException("Yedek geçici alanı oluşturulamadı.")
        try {
            val compressed = File(work, "archive.zip")
            // ZipFile needs a seekable file, so the stream is first copied to disk and cut off
            // once it passes MAX_ARCHIVE_BYTES.
            compressed.outputStream().use { boundedCopy(input, it, MAX_ARCHIVE_BYTES) }
            val rawFiles = linkedMapOf<String, File>()
            val fileHashes = linkedMapOf<String, String>()
            var totalBytes = 0L
            ZipFile(compressed).use { zip ->
                val members = zip.entries()
                while (members.hasMoreElements()) {
                    val member = members.nextElement()
                    // Only manifest.json or a 64-hex book or cover name passes. Member names can
                    // therefore never carry extra directories or ".." segments.
                    checkBackup(member.name == "manifest.json" || SAFE_PATH.matches(member.name))
                    // At most the manifest plus one book and one cover per book.
                    checkBackup(!member.isDirectory && member.name !in rawFiles && rawFiles.size < MAX_BOOKS * 2 + 1)
                    val limit = memberLimit(member.name)
                    // The declared size from the zip header must be between 1 and the member's
                    // limit. An unknown size (-1) or an empty member fails here.
                    checkBackup(member.size in 1..limit)
                    totalBytes += member.size
                    checkBackup(totalBytes <= MAX_ARCHIVE_BYTES)
                    // Members are extracted under numbered names, so archive names are never used
                    // as file system paths.
                    val target = File(work, "member-${rawFiles.size}")
                    val copied = target.outputStream().use { out ->
                        zip.getInputStream(member).use { boundedCopy(it, out, limit) }
                    }
                    // Extraction stops at the limit, and the byte count must equal the header's
                    // size. A header that understates the real content is rejected.
                    checkBackup(copied == member.size)
                    rawFiles[member.name] = target
                    fileHashes[member.name] = sha256(target)
                }
            }
            // Removing the manifest leaves rawFiles holding only book and cover files.
            val manifestFile = rawFiles.remove("manifest.json") ?: throw IOException("Yedek manifesti eksik.")
            val manifest = JSONObject(manifestFile.readText())
            checkBackup(manifest.getString("format") == "calrelix-library" && manifest.getInt("version") == 1)
            val declaredFiles = manifest.getJSONArray("files")
            // Matching counts, unique declared paths, and the presence of each declared path make
            // the declared set and the extracted set identical. Each file's size and hash must
            // also match.
            checkBackup(declaredFiles.length() == rawFiles.size)
            val declaredPaths = mutableSetOf<String>()
            for (index in 0 until declaredFiles.length()) {
                val record = declaredFiles.getJSONObject(index)
                val path = record.getString("path")
                checkBackup(declaredPaths.add(path))
                val file = rawFiles[path] ?: throw IOException("Yedekte kitap veya kapak eksik.")
                checkBackup(record.getLong("size") == file.length() && record.getString("sha256") == fileHashes[path])
            }

            val books = mutableListOf<Book>()
            val bookIds = mutableSetOf<String>()
            val seenFiles = mutableSetOf<String>()
            val appearances = mutableMapOf<String, BookAppearance>()
            val manifestBooks = manifest.getJSONArray("books")
            checkBackup(manifestBooks.length() <= MAX_BOOKS)
            for (index in 0 until manifestBooks.length()) {
                val item = manifestBooks.getJSONObject(index)
                val id = item.getString("id")
                val format = item.getString("format")
                // The id must be a lowercase 64-hex hash, must not repeat, and the format must be
                // exactly "EPUB" or "PDF".
                checkBackup(HASH.matches(id) && bookIds.add(id) && format in setOf("EPUB", "PDF"))
                if (item.has("appearance")) {
                    appearances[id] = decodeAppearance(item.getJSONObject("appearance"))
                }
                val bookPath = item.getString("file")
                val coverPath = if (item.isNull("cover")) null else item.getString("cover")
                // The book path must be rebuilt from id and format. The extracted file's actual
                // hash must equal the id, which keeps the same content-addressing export uses.
                checkBackup(
                    bookPath == "books/$id.${format.lowercase()}" &&
                        seenFiles.add(bookPath) && bookPath in rawFiles,
                )
                checkBackup(fileHashes[bookPath] == id)
                if (coverPath != null) {
                    checkBackup(coverPath == "covers/$id.cover" && seenFiles.add(coverPath) && coverPath in rawFiles)
                }
                val progress = item.getDouble("progress")
                // Progress must be finite and within 0..1, because NaN or infinity would otherwise
                // pass through toFloat.
                checkBackup(progress.isFinite() && progress in 0.0..1.0)
                // filePath stays the archive-relative path; the extracted file is reached through
                // the files map under the same key.
                books += Book(
                    id = id,
                    title = item.text("title"),
                    author = item.text("author"),
                    format = format,
                    filePath = bookPath,
                    coverPath = coverPath,
                    chapter = item.nonnegativeInt("chapter"),
                    offset = item.nonnegativeInt("offset"),
                    progress = progress.toFloat(),
                    lastOpened = item.nonnegativeLong("lastOpened"),
                    addedAt = item.nonnegativeLong("addedAt"),
                    favorite = item.getBoolean("favorite"),
                    readingSeconds = item.nonnegativeLong("readingSeconds"),
                    demo = item.getBoolean("demo"),
                    richLayout = item.getBoolean("richLayout"),
                )
                // The store checks the extracted bytes against the declared format before any
                // merge happens.
                store.validateBackupBook(rawFiles.getValue(bookPath), format)
            }
            // Every extracted file must belong to exactly one book, so a stray cover with no
            // matching book is rejected.
            checkBackup(seenFiles == rawFiles.keys)

            val entries = mutableListOf<Pair<String, ReadingEntry>>()
            val manifestEntries = manifest.getJSONArray("entries")
            checkBackup(manifestEntries.length() <= MAX_ENTRIES)
            val keys = mutableSetOf<String>()
            for (index in 0 until manifestEntries.length()) {
                val item = manifestEntries.getJSONObject(index)
                val key = item.getString("key")
                val book = item.getString("book")
                val kind = item.getString("kind")
                val start = item.nonnegativeInt("offset")
                val end = item.nonnegativeInt("endOffset")
                // Keys must be unique hex hashes and must refer to a book in this archive. Kind is
                // limited to four values, and an end offset before the start is rejected.
                checkBackup(HASH.matches(key) && keys.add(key) && book in bookIds && kind in setOf("bookmark", "highlight", "note", "character") && end >= start)
                // Entries carry id 0 and travel paired with their key. The key is the only
                // identity restore gets for them.
                entries += key to ReadingEntry(
                    id = 0,
                    bookId = book,
                    kind = kind,
                    chapter = item.nonnegativeInt("chapter"),
                    offset = start,
                    endOffset = end,
                    quote = item.text("quote"),
                    note = item.text("note"),
                    color = item.text("color"),
                    createdAt = item.nonnegativeLong("createdAt"),
                )
            }
            val preferences = decodePreferences(manifest.getJSONObject("preferences"))
            validateReadingPreferences(preferences)
            val readingIntervals = mutableListOf<ReadingInterval>()
            // Reading intervals are optional, so a manifest without them restores an empty list.
            if (manifest.has("readingIntervals")) {
                val items = manifest.getJSONArray("readingIntervals")
                checkBackup(items.length() <= MAX_ENTRIES)
                val ids = mutableSetOf<String>()
                for (index in 0 until items.length()) {
                    val item = items.getJSONObject(index)
                    val rawId = item.get("id")
                    val rawDate = item.get("date")
                    val rawSeconds = item.get("seconds")
                    // The raw values are type-checked, so only JSON strings and JSON integers
                    // pass; a fractional seconds value is rejected.
                    checkBackup(rawId is String && rawDate is String && (rawSeconds is Int || rawSeconds is Long))
                    // Passing the id through UUID.fromString and back accepts only the canonical
                    // lowercase form. An uppercase id parses but fails the equality check, and a
                    // malformed one throws and is wrapped below.
                    val id = UUID.fromString(rawId as String).toString()
                    checkBackup(rawId == id && ids.add(id))
                    val date = rawDate as String
                    // The pattern fixes the shape, and the LocalDate round trip rejects impossible
                    // days such as a thirteenth month. Such days either throw while parsing or
                    // come back as a different string.
                    checkBackup(DATE.matches(date) && LocalDate.parse(date).toString() == date)
                    val seconds = (rawSeconds as Number).toLong()
                    // Seconds must be at least 1 and at most MAX_DAY_SECONDS per interval.
                    checkBackup(seconds in 1..MAX_DAY_SECONDS)
                    readingIntervals += ReadingInterval(id, date, seconds)
                }
            }
            val groups = mutableListOf<BookGroup>()
            if (manifest.has("groups")) {
                val items = manifest.getJSONArray("groups")
                checkBackup(items.length() <= MAX_BOOKS)
                val ids = mutableSetOf<String>()
                // Group memberships are counted across all groups, so many small groups cannot
                // together pass MAX_ENTRIES.
                var relations = 0
                for (index in 0 until items.length()) {
                    val item = items.getJSONObject(index)
                    val groupId = item.text("id")
                    val name = item.text("name")
                    val kind = item.text("kind")
                    val rawCreatedAt = item.get("createdAt")
                    checkBackup(rawCreatedAt is Int || rawCreatedAt is Long)
                    val bookArray = item.getJSONArray("books")
                    checkBackup(bookArray.length() <= MAX_BOOKS)
                    relations += bookArray.length()
                    checkBackup(relations <= MAX_ENTRIES)
                    val members = List(bookArray.length()) { position ->
                        val id = bookArray.get(position)
                        // Each member must be a hash string naming a book in this archive.
                        checkBackup(id is String && HASH.matches(id) && id in bookIds)
                        id as String
                    }
                    // The group is stored as validatedBookGroup returns it, and its returned id
                    // must be unique.
                    val group = validatedBookGroup(
                        BookGroup(
                            id = groupId,
                            name = name,
                            kind = kind,
                            bookIds = members,
                            createdAt = (rawCreatedAt as Number).toLong(),
                        ),
                    )
                    checkBackup(ids.add(group.id))
                    groups += group
                }
            }
            // The callback runs while the work folder still exists. Files in ValidatedArchive are
            // only readable inside block, because finally deletes them afterwards.
            return block(
                ValidatedArchive(
                    books,
                    entries,
                    rawFiles,
                    preferences,
                    readingIntervals,
                    appearances,
                    groups,
                ),
            )
        } catch (throwable: IOException) {
            // IOExceptions, including those from checkBackup, pass through unchanged.
            throw throwable
        } catch (throwable: Exception) {
            // JSON, parse and cast errors are wrapped, so callers only have to handle IOException.
            throw IOException("Yedek bozuk veya desteklenmiyor.", throwable)
        } finally {
            work.deleteRecursively()
        }
    }

    /**
     * Writes exactly the seven keys that decodeAppearance requires.
     */
    private fun encodeAppearance(value: BookAppearance): JSONObject = JSONObject()
        .put("fontSize", value.fontSize)
        .put("lineSpacing", value.lineSpacing)
        .put("margin", value.margin)
        .put("theme", value.theme)
        .put("serif", value.serif)
        .put("doublePage", value.doublePage)
        .put("headingsOnNewPage", value.headingsOnNewPage)

    private fun decodeAppearance(json: JSONObject): BookAppearance {
        val names = setOf("fontSize", "lineSpacing", "margin", "theme", "serif", "doublePage", "headingsOnNewPage")
        // The key set must match exactly; both a missing key and an extra one fail.
        checkBackup(json.keys().asSequence().toSet() == names)
        fun float(name: String): Float {
            val raw = json.get(name)
            checkBackup(raw is Number)
            // A very large double turns into infinity when converted to Float, which the finite
            // check rejects.
            return (raw as Number).toFloat().also { checkBackup(it.isFinite()) }
        }
        fun bool(name: String): Boolean {
            val value = json.get(name)
            checkBackup(value is Boolean)
            return value as Boolean
        }
        return BookAppearance(
            fontSize = float("fontSize"),
            lineSpacing = float("lineSpacing"),
            margin = float("margin"),
            theme = json.text("theme"),
            serif = bool("serif"),
            doublePage = bool("doublePage"),
            headingsOnNewPage = bool("headingsOnNewPage"),
        )
    }

    /**
     * A value of any type outside the six listed aborts the export with an IOException.
     */
    private fun encodePreferences(source: Map<String, *>): JSONObject {
        val settings = JSONObject()
        for ((key, value) in source) {
            val (type, encoded) = when (value) {
                is Boolean -> "boolean" to value
                is Int -> "int" to value
                is Long -> "long" to value
                is Float -> "float" to value
                is String -> "string" to value
                is Set<*> -> "strings" to JSONArray(value.toList())
                else -> throw IOException("Ayar türü desteklenmiyor.")
            }
            settings.put(key, JSONObject().put("type", type).put("value", encoded))
        }
        return settings
    }

    private fun decodePreferences(source: JSONObject): Map<String, Any> {
        val result = linkedMapOf<String, Any>()
        // At most 128 settings are accepted, each key 1 to 128 characters long.
        checkBackup(source.length() <= 128)
        val keys = source.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            checkBackup(key.length in 1..128)
            val wrapper = source.getJSONObject(key)
            val value: Any = when (wrapper.getString("type")) {
                "boolean" -> wrapper.get("value").also { checkBackup(it is Boolean) }
                "int" -> wrapper.integralSetting().also { checkBackup(it in Int.MIN_VALUE..Int.MAX_VALUE) }.toInt()
                "long" -> wrapper.integralSetting()
                "float" -> (wrapper.get("value").also { checkBackup(it is Number) } as Number)
                    .toFloat()
                    .also { checkBackup(it.isFinite()) }

                "string" -> wrapper.text("value")
                "strings" -> {
                    val values = wrapper.getJSONArray("value")
                    // At most 1000 strings, each within MAX_TEXT. Duplicates collapse when the
                    // list becomes a set.
                    checkBackup(values.length() <= 1000)
                    List(values.length()) { index ->
                        values.getString(index).also { checkBackup(it.length <= MAX_TEXT) }
                    }.toSet()
                }
                else -> throw IOException("Yedekte ayar türü geçersiz.")
            }
            result[key] = value
        }
        return result
    }

    private fun writePreferences(source: Map<String, *>): Boolean {
        // Clears the file first, so the result holds exactly source. commit writes synchronously
        // and reports whether it succeeded.
        val editor = preferences.edit().clear()
        for ((key, value) in source) {
            when (value) {
                is Boolean -> editor.putBoolean(key, value)
                is Int -> editor.putInt(key, value)
                is Long -> editor.putLong(key, value)
                is Float -> editor.putFloat(key, value)
                is String -> editor.putString(key, value)
                is Set<*> -> editor.putStringSet(key, value.map { it as String }.toSet())
            }
        }
        return editor.commit()
    }

    /**
     * Known reading keys must have the right type and range; for example, font 14 to 30 inclusive,
     * and goalMinutes either 0 or 5 to 120, so 3 fails. Keys not listed are accepted as they are.
     */
    private fun validateReadingPreferences(source: Map<String, Any>) {
        for ((key, value) in source) {
            val valid = when (key) {
                "font" -> value is Float && value in 14f..30f
                "line" -> value is Float && value in 1.2f..2f
                "margin" -> value is Float && value in 16f..60f
                "theme" -> value is String && value in setOf("paper", "white", "night")
                "serif", "double", "edgeBrightness", "headingsOnNewPage", "awake" ->
                    value is Boolean

                "turnDurationMs" -> value is Int && value in setOf(460, 760, 1100)
                "turnStyle" -> value is String && value in setOf("curl", "slide", "none")
                "speechVoice" -> value is String
                "speechRate" -> value is Float && value in 0.5f..2f
                "goalMinutes" -> value is Int && (value == 0 || value in 5..120)
                else -> true
            }
            checkBackup(valid)
        }
    }

    private fun JSONObject.integralSetting(): Long {
        val raw = get("value")
        // Only JSON integers pass; doubles and strings are rejected.
        checkBackup(raw is Int || raw is Long)
        return (raw as Number).toLong()
    }

    /**
     * Copies in 32 KiB chunks and checks the total before each write, so output never receives
     * more than limit bytes. Returns the number of bytes copied.
     */
    private fun boundedCopy(input: InputStream, output: OutputStream, limit: Long): Long {
        var copied = 0L
        val buffer = ByteArray(32768)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) return copied
            if (read == 0) continue
            copied += read
            checkBackup(copied <= limit)
            output.write(buffer, 0, read)
        }
    }

    /**
     * Any path that is neither the manifest nor a cover gets the book limit.
     */
    private fun memberLimit(path: String) = when {
        path == "manifest.json" -> MAX_MANIFEST_BYTES.toLong()
        path.startsWith("covers/") -> MAX_COVER_BYTES
        else -> MAX_BOOK_BYTES
    }

    private fun JSONObject.text(name: String): String {
        val value = get(name)
        // JSON null and non-string values fail, as does text longer than MAX_TEXT.
        checkBackup(value is String && value.length <= MAX_TEXT)
        return value as String
    }

    private fun JSONObject.nonnegativeInt(name: String): Int {
        val value = getLong(name)
        // Negative values and values above Int.MAX_VALUE are rejected instead of wrapping around
        // in toInt.
        checkBackup(value in 0..Int.MAX_VALUE)
        return value.toInt()
    }

    private fun JSONObject.nonnegativeLong(name: String): Long {
        val value = getLong(name)
        checkBackup(value >= 0)
        return value
    }

    private fun checkBackup(valid: Boolean) {
        // One message is used for every validation failure.
        if (!valid) throw IOException("Yedek bozuk, eksik veya boyut sınırını aşıyor.")
    }

    /**
     * files maps archive paths such as "books/h.epub" to extracted copies inside the temporary
     * work folder.
     */
    private data class ValidatedArchive(
        val books: List<Book>,
        val entries: List<Pair<String, ReadingEntry>>,
        val files: Map<String, File>,
        val preferences: Map<String, Any>,
        val intervals: List<ReadingInterval>,
        val appearances: Map<String, BookAppearance>,
        val groups: List<BookGroup>,
    )

    companion object {
        /**
         * This one cap applies to the compressed input, to the sum of uncompressed members, and to
         * the bytes export writes.
         */
        const val MAX_ARCHIVE_BYTES = 1_073_741_824L
        private const val MAX_BOOK_BYTES = 157_286_400L
        private const val MAX_COVER_BYTES = 20_971_520L
        private const val MAX_MANIFEST_BYTES = 8_388_608
        private const val MAX_BOOKS = 5_000
        private const val MAX_ENTRIES = 100_000
        private const val MAX_TEXT = 1_048_576
        private const val MAX_DAY_SECONDS = 172_800L
        private val DATE = Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}")
        /**
         * Matches the 64 lowercase hex characters that sha256 produces.
         */
        private val HASH = Regex("[a-f0-9]{64}")
        private val SAFE_PATH = Regex("""(?:books/[a-f0-9]{64}\.(?:epub|pdf)|covers/[a-f0-9]{64}\.cover)""")

        /**
         * Streams the file in 32 KiB chunks, so large books are never loaded whole into memory.
         */
        internal fun sha256(file: File): String {
            val digest = file.inputStream().use { input ->
                MessageDigest.getInstance("SHA-256").also { digest ->
                    val buffer = ByteArray(32768)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        digest.update(buffer, 0, read)
                    }
                }.digest()
            }
            // Masking with 0xff keeps negative bytes as two hex digits, giving 64 lowercase
            // characters.
            return digest.joinToString("") { "%02x".format(it.toInt() and 0xff) }
        }

        /**
         * The result is deterministic: the same book hash, entry id, timestamp, kind, chapter and
         * offsets always give the same 64-hex key, and it satisfies HASH on restore.
         */
        internal fun entryKey(entry: ReadingEntry, bookHash: String): String {
            val text = "$bookHash:${entry.id}:${entry.createdAt}:${entry.kind}:" +
                "${entry.chapter}:${entry.offset}:${entry.endOffset}"
            return MessageDigest.getInstance("SHA-256").digest(text.toByteArray())
                .joinToString("") { "%02x".format(it.toInt() and 0xff) }
        }
    }
}
