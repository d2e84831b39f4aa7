package com.calrelix.reader.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

private class GroupDragHandleLambda(
    private val floatRef: Ref.FloatRef,
    private val listState: LazyListState,
    private val label: String,
    private val pointerScope: PointerInputScope,
    private val coroutineScope: CoroutineScope,
    private val state1: State<*>,
    private val state2: State<*>,
) : ((PointerInputChange, Offset) -> Unit) {
    /**
     * Passes the same floatRef on every drag event, so any value the handler stores in it carries
     * over to later events of the drag.
     */
    override fun invoke(change: PointerInputChange, dragAmount: Offset) { com.calrelix.reader.ui.`groupDragHandleDrag`(floatRef, listState, label, pointerScope, coroutineScope, state1, state2, change, dragAmount) }
}
