/*
 * Writes a book's chapter, offset and progress to the store on the IO dispatcher while holding
 * positionMutex.
 */
package com.calrelix.reader

import com.calrelix.reader.data.Book
import com.calrelix.reader.data.LibraryStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class SavePositionAction(
    private val positionMutex: Mutex,
    private val store: LibraryStore,
    private val book: Book,
    private val chapter: Int,
    private val offset: Int,
    private val progress: Float
) {
    suspend operator fun invoke() {
        // Saves that share this mutex run one at a time, and the lock stays held across the IO
        // suspension.
        positionMutex.withLock {
            withContext(Dispatchers.IO) {
                store.savePosition(book.id, chapter, offset, progress)
            }
        }
    }
}
