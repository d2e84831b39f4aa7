/*
 * Footnote text located by a chapter index and a fragment identifier.
 */
package com.calrelix.reader.data

data class EpubFootnote(
    val chapter: Int,
    val fragment: String,
    val text: String,
)
