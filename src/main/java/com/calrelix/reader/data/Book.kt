/*
 * Immutable record of one library book: file location, optional cover, saved reading position,
 * timing and flags.
 */
package com.calrelix.reader.data

/**
 * addedAt defaults to construction time, and copy() keeps the existing value.
 */
data class Book(
    val id: String,
    val title: String,
    val author: String,
    val format: String,
    val filePath: String,
    val coverPath: String? = null,
    val chapter: Int = 0,
    val offset: Int = 0,
    val progress: Float = 0f,
    val lastOpened: Long = 0,
    val addedAt: Long = System.currentTimeMillis(),
    val favorite: Boolean = false,
    val readingSeconds: Long = 0,
    val demo: Boolean = false,
    val richLayout: Boolean = true
)
