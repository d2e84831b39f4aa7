/*
 * Counts of books, entries and groups in a backup; groups default to zero.
 */
package com.calrelix.reader.data

data class BackupSummary(val bookCount: Int, val entryCount: Int, val groupCount: Int = 0)
