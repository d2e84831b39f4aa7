/*
 * Turns a per-entry content type function into a lookup by list index.
 */
package com.calrelix.reader.ui

import com.calrelix.reader.data.ReadingEntry

private fun itemContentTypeAt(contentType: (ReadingEntry) -> Any?, items: List<ReadingEntry>): (Int) -> Any? { return { index: Int -> contentType(items[index]) } }
