package com.calrelix.reader.ui

/** Yeni alıntı/not girdisi. */
data class NewEntry(val kind: String, val chapter: Int, val offset: Int, val end: Int, val quote: String)
