package com.calrelix.reader.ui

/** Her öğe için null döner. */
private fun nullItemKey(item: Any?): Any? = null
