/*
 * Persists per-book pace stats as tiny files under noBackupFilesDir, one AtomicFile per book named
 * by a SHA-256 hash of the book id. load and save are synchronized on the instance. Reads fall
 * back to empty stats on any failure, and writes are best effort.
 */
package com.calrelix.reader.reading

import android.content.Context
import android.util.AtomicFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.security.MessageDigest

class ReadingPaceStore(context: Context) {
    private val directory = File(context.applicationContext.noBackupFilesDir, "reading-pace")

    @Synchronized
    fun load(bookId: String): ReadingPaceStats = runCatching {
        cacheFile(bookId).openRead().use { stream ->
            decodeReadingPaceStats(stream.readBytesBounded()?.let { String(it, Charsets.UTF_8) })
        }
    }.getOrDefault(ReadingPaceStats())

    @Synchronized
    fun save(bookId: String, stats: ReadingPaceStats) {
        val encoded = encodeReadingPaceStats(stats)
        // Stats that would not survive a round trip, such as an implausible pace, are never
        // written, so the file holds only what load accepts.
        if (decodeReadingPaceStats(encoded) != stats) return
        runCatching {
            // This return leaves save entirely, because runCatching's lambda is inline.
            if (!directory.isDirectory && !directory.mkdirs()) return
            val file = cacheFile(bookId)
            val stream = file.startWrite()
            try {
                stream.write(encoded.toByteArray(Charsets.UTF_8))
                file.finishWrite(stream)
            } catch (e: Throwable) {
                file.failWrite(stream)
                throw e
            }
        }
    }

    private fun cacheFile(bookId: String): AtomicFile {
        // Hashing gives a file name that does not depend on which characters bookId contains.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(bookId.toByteArray(Charsets.UTF_8))
            .joinToString("") { "".format(it.toInt() and 255) }
        return AtomicFile(File(directory, digest))
    }

    // Returns null when the stream holds more than maxBytes bytes.
    private fun InputStream.readBytesBounded(maxBytes: Int = 128): ByteArray? {
        val output = ByteArrayOutputStream()
        // Reading one byte past the limit is what detects an oversized file; the resulting null
        // decodes to default stats.
        repeat(maxBytes + 1) {
            val byte = read()
            if (byte < 0) return output.toByteArray()
            output.write(byte)
        }
        return null
    }
}
