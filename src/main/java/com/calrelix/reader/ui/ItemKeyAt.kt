package com.calrelix.reader.ui

import com.calrelix.reader.data.ReadingEntry

/** Verilen dizindeki öğenin anahtarını key ile hesaplar. */
private fun itemKeyAt(key: (ReadingEntry) -> Any, items: List<ReadingEntry>): (Int) -> Any { return { index: Int -> key(items[index]) } }
