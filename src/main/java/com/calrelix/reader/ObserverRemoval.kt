package com.calrelix.reader

import androidx.activity.ComponentActivity
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver

/** Removes the [LifecycleEventObserver] from the activity lifecycle when the effect is disposed. */
internal class ObserverRemoval(
    private val activity: ComponentActivity,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Without removal, the observer keeps receiving lifecycle events after the effect has left
        // composition.
        activity.lifecycle.removeObserver(observer)
    }
}
