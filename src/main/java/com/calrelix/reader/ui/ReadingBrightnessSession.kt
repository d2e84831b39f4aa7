/*
 * Changes one window's brightness by relative steps starting from its current level, and can later
 * put back the level it had when the session was created.
 */
package com.calrelix.reader.ui

import android.provider.Settings
import android.view.Window
import kotlin.math.roundToInt

class ReadingBrightnessSession(private val window: Window) {
    /**
     * Captured once, including a negative "follow system" value, so that restore can return the
     * window to exactly that state.
     */
    private val original = window.attributes.screenBrightness

    fun adjust(delta: Float): Int {
        // A negative window brightness means "use the system setting", so fall back to it.
        val current = window.attributes.screenBrightness.takeIf { it >= 0f }
            ?: runCatching {
                // The system setting runs from 0 to 255 and is scaled to 0–1. If reading it fails,
                // 0.5 is used.
                Settings.System.getInt(window.context.contentResolver, Settings.System.SCREEN_BRIGHTNESS) / 255f
            }.getOrDefault(0.5f)
        // For example, a current level of 0.5 with a delta of -0.6 gives -0.1, which is clamped to
        // 0.05, so the method returns 5.
        val next = (current + delta).coerceIn(0.05f, 1f)
        val attributes = window.attributes
        attributes.screenBrightness = next
        // Reassigning the attributes makes the window apply the new brightness.
        window.attributes = attributes
        return (next * 100).roundToInt()
    }

    fun restore() {
        val attributes = window.attributes
        attributes.screenBrightness = original
        window.attributes = attributes
    }
}
