/*
 * Suspends until the saved deferred finishes; failures are rethrown here.
 */
package com.calrelix.reader

import kotlinx.coroutines.Deferred

class AwaitSavedAction(
    private val saved: Deferred<Unit>
) {
    suspend operator fun invoke() = saved.await()
}
