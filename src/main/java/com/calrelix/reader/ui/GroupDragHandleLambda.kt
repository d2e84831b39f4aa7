package com.calrelix.reader.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

private class GroupDragHandleLambda(
    private val touchY: Ref.FloatRef,
    private val listState: LazyListState,
    private val bookId: String,
    private val pointerScope: PointerInputScope,
    private val coroutineScope: CoroutineScope,
    private val currentSelected: State<List<String>>,
    private val currentMove: State<(Int, Int) -> Unit>,
) : ((PointerInputChange, Offset) -> Unit) {
    /**
     * Passes the same touchY on every drag event, so any value the handler stores in it carries
     * over to later events of the drag.
     */
    override fun invoke(change: PointerInputChange, dragAmount: Offset) { groupDragHandleDrag(touchY, listState, bookId, pointerScope, coroutineScope, currentSelected, currentMove, change, dragAmount) }
}
