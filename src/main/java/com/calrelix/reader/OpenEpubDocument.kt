/*
 * Opens the given book as an EPUB document by passing it straight to the library store.
 */
package com.calrelix.reader

import com.calrelix.reader.data.Book
import com.calrelix.reader.data.EpubDocument
import com.calrelix.reader.data.LibraryStore

internal fun openEpubDocument(store: LibraryStore, target: Book): EpubDocument {
    return store.openEpub(target)
}
