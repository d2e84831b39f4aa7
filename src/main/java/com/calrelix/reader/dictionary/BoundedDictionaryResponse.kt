/*
 * Reads a stream fully into memory in 8 KB chunks, throwing IOException once the total would pass
 * the limit.
 */
package com.calrelix.reader.dictionary

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream

object BoundedDictionaryResponse {
    const val MAX_BYTES = 512 * 1024

    @Throws(IOException::class)
    fun read(input: InputStream, limit: Int = MAX_BYTES): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        while (true) {
            val count = input.read(buffer)
            if (count < 0) return output.toByteArray()
            // The check runs before writing, so exactly limit bytes pass and one byte more fails.
            if (output.size() + count > limit) throw IOException("Dictionary response too large")
            output.write(buffer, 0, count)
        }
    }
}
