/*
 * Invoking writes the bound entry into shared nullable state, replacing any entry already stored
 * there.
 */
package com.calrelix.reader.ui

import androidx.compose.runtime.MutableState

import com.calrelix.reader.data.ReadingEntry

internal class RemoveEntryAction(
    private val entry: ReadingEntry,
    private val removeState: MutableState<ReadingEntry?>
) : (() -> Unit) {
    override fun invoke() {
        // Silinmek üzere seçilen kaydı işaretler.
        removeState.value = entry
    }
}
