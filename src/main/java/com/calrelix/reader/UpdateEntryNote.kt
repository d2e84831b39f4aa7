/*
 * Saves a new note for an entry through the store, keyed by the entry's id.
 */
package com.calrelix.reader

import com.calrelix.reader.data.LibraryStore
import com.calrelix.reader.data.ReadingEntry

private suspend fun updateEntryNote(store: LibraryStore, entry: ReadingEntry, note: String) {
    store.updateEntry(entry.id, note)
}
