/*
 * Checks how DictionaryRepository sorts lookups into Invalid, Missing and Error, using a fetch
 * lambda that records each word it receives instead of going online.
 */
package com.calrelix.reader.dictionary

import java.io.IOException
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Test

class DictionaryRepositoryTest {
    private val directory = Files.createTempDirectory("dictionary").toFile()

    @Test
    fun lookupResults() {
        val asked = mutableListOf<String>()
        val missing = DictionaryRepository(directory) { word ->
            asked += word
            """<?xml version="1.0"?><api><error code="missingtitle" info="The page you specified doesn't exist."/></api>""".toByteArray()
        }
        assertEquals(DictionaryResult.Invalid, missing.lookup("iki kelime"))
        assertEquals(DictionaryResult.Invalid, missing.lookup("  ,. "))
        assertEquals(DictionaryResult.Missing, missing.lookup("«Kitap,»"))
        // Only the third lookup reached the fetcher, stripped of its quotes and comma and
        // lowercased; the two-word and punctuation-only inputs were refused before any fetch.
        assertEquals(listOf("kitap"), asked)
        assertEquals(DictionaryResult.Error, DictionaryRepository(directory) { throw IOException("offline") }.lookup("kalem"))
        // An API error other than missingtitle counts as Error, not Missing.
        assertEquals(DictionaryResult.Error, DictionaryRepository(directory) { """<api><error code="ratelimited"/></api>""".toByteArray() }.lookup("kalem"))
    }
}
