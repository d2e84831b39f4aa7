/*
 * Counts of books, entries and groups added; groups default to zero.
 */
package com.calrelix.reader.data

data class BackupResult(val addedBooks: Int, val addedEntries: Int, val addedGroups: Int = 0)
