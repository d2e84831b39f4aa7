/*
 * Holds one saved passage of a book: chapter, offset range, quoted text, note and color.
 */
package com.calrelix.reader.data

data class ReadingEntry(
    val id: Long, val bookId: String, val kind: String,
    val chapter: Int, val offset: Int, val endOffset: Int,
    val quote: String, val note: String, val color: String = "gold",
    val createdAt: Long = System.currentTimeMillis()
)
