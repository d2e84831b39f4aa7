/*
 * Looks up a selection by normalizing it, then trying a disk cache of raw XML keyed by the word's
 * hash, and otherwise fetching through the transport, parsing, and caching the bytes. Calls on one
 * instance run one at a time.
 */
package com.calrelix.reader.dictionary

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.security.MessageDigest

class DictionaryRepository(
    private val directory: File,
    private val transport: DictionaryTransport = HttpsDictionaryTransport(),
) {
    @Synchronized
    fun lookup(selection: String): DictionaryResult {
        val word = DictionaryWords.normalize(selection) ?: return DictionaryResult.Invalid
        // Cache files are named after the SHA-256 hex digest of the normalized word.
        val key = MessageDigest.getInstance("SHA-256")
            .digest(word.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        val cache = File(directory, "$key.xml")
        // An unreadable or unparsable cache file falls through to a network fetch instead of
        // failing the lookup.
        if (cache.isFile) {
            runCatching { FileInputStream(cache).use { WiktionaryParser.parse(BoundedDictionaryResponse.read(it)) } }
                .getOrNull()
                ?.let { return DictionaryResult.Found(it, cached = true) }
        }
        return try {
            val xml = transport.fetch(word)
            // Applies the size limit to any transport, not only the HTTPS one that bounds its own
            // reads.
            if (xml.size > BoundedDictionaryResponse.MAX_BYTES) throw IOException("Dictionary response too large")
            val entry = WiktionaryParser.parse(xml) ?: return DictionaryResult.Missing
            // Cache failures are swallowed, so the parsed entry is still returned as Found with
            // cached false.
            runCatching {
                directory.mkdirs()
                // Writing a temp file and then renaming it means the .xml name appears only once
                // the bytes are fully written.
                val tmp = File(directory, "$key.tmp")
                tmp.writeBytes(xml)
                if (!tmp.renameTo(cache)) {
                    tmp.delete()
                    throw IOException("Cache write failed")
                }
                // Keep only the 64 most recently modified cache files.
                directory.listFiles()
                    ?.filter { it.extension == "xml" }
                    ?.sortedByDescending { it.lastModified() }
                    ?.drop(64)
                    ?.forEach { it.delete() }
            }
            DictionaryResult.Found(entry, cached = false)
        } catch (_: IOException) {
            DictionaryResult.Error
        }
    }
}
