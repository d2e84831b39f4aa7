/*
 * Fetches a word's parsed page as XML from the Turkish Wiktionary API over HTTPS. It rejects
 * non-200 replies, bodies whose declared length is too large, and bodies that grow past the limit
 * while streaming.
 */
package com.calrelix.reader.dictionary

import java.io.IOException
import java.net.URL
import java.net.URLEncoder
import javax.net.ssl.HttpsURLConnection

class HttpsDictionaryTransport : DictionaryTransport {
    @Throws(IOException::class)
    override fun fetch(word: String): ByteArray {
        // Callers must pass an already normalized word; anything else throws
        // IllegalArgumentException, which the repository does not catch.
        require(DictionaryWords.normalize(word) == word)
        val url = URL(
            "https://tr.wiktionary.org/w/api.php?action=parse&prop=text%7Crevid&format=xml&redirects=1" +
                "&disableeditsection=1&disablelimitreport=1&page=${URLEncoder.encode(word, "UTF-8")}",
        )
        val connection = (url.openConnection() as HttpsURLConnection)
        try {
            connection.connectTimeout = 8000
            connection.readTimeout = 8000
            // Server redirects are not followed, so a 3xx reply fails the 200 check below; page
            // redirects are still resolved through redirects=1.
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("User-Agent", "Calrelix/1.6 (Android; Turkish ebook dictionary)")
            connection.setRequestProperty("Accept", "application/xml")
            if (connection.responseCode != 200) throw IOException("Dictionary unavailable")
            if (connection.contentLengthLong > BoundedDictionaryResponse.MAX_BYTES) {
                throw IOException("Dictionary response too large")
            }
            return connection.inputStream.use { BoundedDictionaryResponse.read(it) }
        } finally {
            connection.disconnect()
        }
    }
}
