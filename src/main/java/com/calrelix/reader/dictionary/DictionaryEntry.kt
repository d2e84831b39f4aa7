/*
 * One looked-up word with its definitions and source URL.
 */
package com.calrelix.reader.dictionary

data class DictionaryEntry(
    val word: String,
    val definitions: List<String>,
    val sourceUrl: String,
)
