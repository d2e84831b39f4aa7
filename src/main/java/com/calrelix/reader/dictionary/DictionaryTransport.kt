/*
 * Fetches raw dictionary XML for a normalized word, or throws IOException.
 */
package com.calrelix.reader.dictionary

import java.io.IOException

fun interface DictionaryTransport {
    @Throws(IOException::class)
    fun fetch(word: String): ByteArray
}
