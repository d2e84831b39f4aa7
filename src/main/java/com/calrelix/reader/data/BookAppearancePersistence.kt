/*
 * Per-book appearance settings are saved and loaded through one ordered queue on the IO
 * dispatcher, so a load or awaitWrites call runs after every save submitted before it.
 */
package com.calrelix.reader.data

import android.content.Context
import com.calrelix.reader.ui.BookAppearance
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

object BookAppearancePersistence {
    /**
     * With SupervisorJob, a failing child job does not cancel this scope.
     */
    private val queue = OrderedPersistenceQueue(
        CoroutineScope(SupervisorJob() + Dispatchers.IO)
    )

    fun save(context: Context, bookId: String, appearance: BookAppearance?): Deferred<Unit> {
        // Application context keeps the caller's activity out of the queued task.
        val appContext = context.applicationContext
        return queue.submit {
            LibraryStore(appContext).use { store -> store.saveBookAppearance(bookId, appearance) }
        }
    }

    suspend fun load(context: Context, bookId: String): BookAppearance? {
        val appContext = context.applicationContext
        return queue.submit {
            LibraryStore(appContext).use { store -> store.loadBookAppearance(bookId) }
        }.await()
    }

    // An empty task completes only after every write queued before it.
    suspend fun awaitWrites() {
        queue.submit { }.await()
    }
}
