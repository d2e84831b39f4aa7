/*
 * Turns a text selection into a lowercase lookup word, or null if it cannot be used.
 */
package com.calrelix.reader.dictionary

import java.text.Normalizer
import java.util.Locale

object DictionaryWords {
    fun normalize(value: String): String? {
        val normalized = Normalizer.normalize(value, Normalizer.Form.NFC).trim().trim { !it.isLetter() }
        val word = normalized.lowercase(Locale.forLanguageTag("tr"))
        return word.takeIf { it.length in 1..80 && it.all(Char::isLetter) }
    }
}
