/*
 * Binds one entry to the edit callback as a parameterless function that passes it on.
 */
package com.calrelix.reader.ui

import com.calrelix.reader.data.ReadingEntry

internal class EditEntryAction(
    private val onEdit: (ReadingEntry) -> Unit,
    private val entry: ReadingEntry
) : (() -> Unit) {
    override fun invoke() {
        onEdit(entry)
    }
}
