package com.calrelix.reader.reading

/** Start and end offsets of the text shown on one page. */
data class TextPage internal constructor(val start: Int, val end: Int)
