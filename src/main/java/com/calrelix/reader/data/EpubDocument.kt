/*
 * Parsed book holding title, author, ordered chapters, optional cover bytes, string resources, a
 * table of contents and legacyChapterMap.
 */
package com.calrelix.reader.data

data class EpubDocument(
    val title: String,
    val author: String,
    val chapters: List<EpubChapter>,
    val cover: ByteArray? = null,
    val resources: Map<String, String> = emptyMap(),
    val toc: List<EpubTocEntry> = emptyList(),
    val legacyChapterMap: List<Int> = emptyList(),
)
