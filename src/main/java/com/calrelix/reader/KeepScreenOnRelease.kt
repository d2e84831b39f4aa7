package com.calrelix.reader

import androidx.activity.ComponentActivity
import androidx.compose.runtime.DisposableEffectResult
import android.view.WindowManager

/** Clears `FLAG_KEEP_SCREEN_ON` on the activity window when the effect is disposed. */
internal class KeepScreenOnRelease(
    private val activity: ComponentActivity,
) : DisposableEffectResult {
    override fun dispose() {
        // The flag stays on the window until cleared, so the display would stay awake after the
        // effect ends.
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
