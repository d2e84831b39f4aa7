/*
 * Binds one entry to onGo as a parameterless function, in the same shape as GoToEntryAction.
 */
package com.calrelix.reader.ui

import com.calrelix.reader.data.ReadingEntry

internal class OpenEntryAction(
    private val onGo: (ReadingEntry) -> Unit,
    private val entry: ReadingEntry
) : (() -> Unit) {
    override fun invoke() {
        onGo(entry)
    }
}
