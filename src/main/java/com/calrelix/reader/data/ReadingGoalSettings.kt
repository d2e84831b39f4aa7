/*
 * Reads and writes the daily reading goal in the "reading" shared preferences. Load and save
 * accept only 0 or 5 to 120 minutes, and lastDate is neither loaded nor saved.
 */
package com.calrelix.reader.data

import android.content.Context

data class ReadingGoalSettings(
    val minutes: Int = 20,
    val lastDate: String? = null,
) {
    companion object {
        fun load(context: Context): ReadingGoalSettings {
            // A missing value, or one stored as another type than Int, falls back to 20.
            val value = context.getSharedPreferences("reading", 0)
                .all["goalMinutes"] as? Int
            return ReadingGoalSettings(
                value?.takeIf { it == 0 || it in 5..120 } ?: 20
            )
        }
    }

    fun save(context: Context) {
        require(minutes == 0 || minutes in 5..120) {
            "Günlük hedef 5–120 dakika olmalı."
        }
        context.getSharedPreferences("reading", 0).edit()
            .putInt("goalMinutes", minutes).apply()
    }
}
