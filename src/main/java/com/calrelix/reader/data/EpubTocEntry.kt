/*
 * One table-of-contents entry: title, chapter index, fragment and nesting depth.
 */
package com.calrelix.reader.data

data class EpubTocEntry(val title: String, val chapter: Int, val fragment: String = "", val depth: Int = 0)
