package com.calrelix.reader.ui

import android.content.Context
import androidx.compose.ui.graphics.Color

/**
 * Holds the reader's display and page-turn preferences; save writes each field to the "reading"
 * preferences file and load rebuilds an instance from it, so both must use the same keys.
 */
data class ReaderSettings(
    val fontSize: Float = 20f,
    val lineSpacing: Float = 1.65f,
    val margin: Float = 36f,
    val theme: String = "paper",     // paper, night, white
    val serif: Boolean = true,
    val keepAwake: Boolean = true,
    val doublePage: Boolean = true,
    val headingsOnNewPage: Boolean = true,
    val turnStyle: String = "curl",  // curl, slide, none
    val turnDurationMs: Int = 760,   // 460, 760 or 1100
    val edgeBrightness: Boolean = true
) {
    /**
     * Derived from theme on each read rather than stored; any theme other than "night" or "white"
     * gets the paper colour, so "paper" and unknown values look the same.
     */
    val pageColor: Color
        get() = when (theme) {
            "night" -> Color(0xFF202B29)
            "white" -> Color.White
            else -> Color(0xFFFBF8F0)
        }

    /**
     * Only "night" gets the light text colour; "paper", "white" and any other value share the dark
     * one.
     */
    val textColor: Color
        get() = if (theme == "night") Color(0xFFE0E7DF) else Color(0xFF303A32)

    fun save(context: Context) {
        // apply() queues the write without blocking the caller, so a load right after still sees
        // the in-memory values.
        context.getSharedPreferences("reading", Context.MODE_PRIVATE).edit()
            .putFloat("font", fontSize)
            .putFloat("line", lineSpacing)
            .putFloat("margin", margin)
            .putString("theme", theme)
            .putBoolean("serif", serif)
            .putBoolean("awake", keepAwake)
            .putBoolean("double", doublePage)
            .putBoolean("headingsOnNewPage", headingsOnNewPage)
            .putString("turnStyle", turnStyle)
            .putInt("turnDurationMs", turnDurationMs)
            .putBoolean("edgeBrightness", edgeBrightness)
            .apply()
    }

    companion object {
        fun load(context: Context): ReaderSettings {
            val p = context.getSharedPreferences("reading", Context.MODE_PRIVATE)
            // A stored value outside the three known styles falls back to "curl", for example
            // "fade" becomes "curl".
            val turnStyle = p.getString("turnStyle", "curl")?.takeIf { it in listOf("curl", "slide", "none") } ?: "curl"
            // A stored duration not in the allowed set, such as 500, is replaced by 760.
            val turnDurationMs = p.getInt("turnDurationMs", 760).takeIf { it in listOf(460, 760, 1100) } ?: 760
            return ReaderSettings(
                fontSize = p.getFloat("font", 20f),
                lineSpacing = p.getFloat("line", 1.65f),
                margin = p.getFloat("margin", 36f),
                theme = p.getString("theme", "paper") ?: "paper",
                serif = p.getBoolean("serif", true),
                keepAwake = p.getBoolean("awake", true),
                doublePage = p.getBoolean("double", true),
                headingsOnNewPage = p.getBoolean("headingsOnNewPage", true),
                turnStyle = turnStyle,
                turnDurationMs = turnDurationMs,
                edgeBrightness = p.getBoolean("edgeBrightness", true)
            )
        }
    }
}
