package com.calrelix.reader.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

class OrderedPersistenceQueue(private val owner: CoroutineScope) {
    private var tail: Deferred<*>? = null
    private val lock = Any()

    // Each operation waits for the previously submitted one before it runs.
    fun <T> submit(operation: suspend () -> T): Deferred<T> = synchronized(lock) {
        val predecessor = tail
        owner.async {
            // join waits without rethrowing, so a failed predecessor never blocks later
            // operations.
            predecessor?.join()
            operation()
        }.also { tail = it }
    }
}
