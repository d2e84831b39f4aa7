/*
 * Binds one entry to the onGo callback as a parameterless function that passes it on.
 */
package com.calrelix.reader.ui

import com.calrelix.reader.data.ReadingEntry

internal class GoToEntryAction(
    private val onGo: (ReadingEntry) -> Unit,
    private val entry: ReadingEntry
) : (() -> Unit) {
    override fun invoke() {
        onGo(entry)
    }
}
