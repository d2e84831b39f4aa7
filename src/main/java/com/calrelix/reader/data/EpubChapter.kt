/*
 * One chapter's title and text, plus an optional href and HTML markup.
 */
package com.calrelix.reader.data

data class EpubChapter(
    val title: String,
    val text: String,
    val href: String = "",
    val html: String = "",
)
