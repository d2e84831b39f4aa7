package com.calrelix.reader

import kotlinx.coroutines.Deferred

/**
 * Bekleyen kaydın tamamlanmasını bekler.
 */
private suspend fun calrelixAppAwaitSaved(saved: Deferred<Unit>) {
    // Rethrows the save's failure; cancellation surfaces as CancellationException.
    saved.await()
}
