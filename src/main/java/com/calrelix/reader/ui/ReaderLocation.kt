package com.calrelix.reader.ui

/** Okuyucudaki hedef konum; token varsayılan olarak System.nanoTime() ile her örnekte farklıdır. */
data class ReaderLocation(val chapter: Int, val offset: Int, val token: Long = System.nanoTime(), val fragment: String = "")
