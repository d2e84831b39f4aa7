/*
 * Lets a user reorder selected books by long-pressing a row's handle and dragging it in a lazy
 * list. When a drag starts, the gesture records the dragged row's vertical center in touchY and
 * reports drag state true, then false on end or cancel. Each drag step adds the vertical movement
 * to touchY and finds the visible row keyed "selected:" under it. It then calls the move callback
 * with both indices from currentSelected. Near either viewport edge a step also launches a small
 * scroll.
 */
package com.calrelix.reader.ui

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun PointerInputScope.groupDragHandleGesture(
    busy: Boolean,
    state: LazyListState,
    bookId: String,
    currentDragState: State<(Boolean) -> Unit>,
    scope: CoroutineScope,
    currentSelected: State<List<String>>,
    currentMove: State<(Int, Int) -> Unit>,
) {
    // When busy, no detector is installed, so a long press starts no drag.
    if (busy) return
    // Vertical position of the dragged row's center within the list viewport.
    val touchY = Ref.FloatRef()
    // If the dragged row is not visible at start, touchY begins at 0, the top of the viewport.
    detectDragGesturesAfterLongPress(
        onDragStart = { offset ->
            val item = state.layoutInfo.visibleItemsInfo.find { it.key == "selected:$bookId" }
            touchY.element = item?.let { it.offset + it.size / 2f } ?: 0f
            currentDragState.value(true)
        },
        onDragEnd = { currentDragState.value(false) },
        onDragCancel = { currentDragState.value(false) },
        onDrag = { change, dragAmount -> groupDragHandleDrag(touchY, state, bookId, this, scope, currentSelected, currentMove, change, dragAmount) },
    )
}

/** One drag step of a selected book's handle: moves the book over the row under the finger and scrolls near the edges. */
internal fun groupDragHandleDrag(
    touchY: Ref.FloatRef,
    listState: LazyListState,
    bookId: String,
    pointerScope: PointerInputScope,
    scope: CoroutineScope,
    currentSelected: State<List<String>>,
    currentMove: State<(Int, Int) -> Unit>,
    change: PointerInputChange,
    dragAmount: Offset,
) {
    change.consume()
    // Only vertical movement is tracked; the horizontal part of dragAmount is ignored.
    touchY.element += dragAmount.y
    val over = listState.layoutInfo.visibleItemsInfo.find { item ->
        val key = item.key.toString()
        key.startsWith("selected:") && touchY.element >= item.offset && touchY.element < item.offset + item.size
    }
    val from = currentSelected.value.indexOf(bookId)
    // to stays -1 when no selected row is under the finger or its id is not in currentSelected, so
    // no move happens.
    val to = over?.key?.toString()?.removePrefix("selected:")?.let { currentSelected.value.indexOf(it) } ?: -1
    // Hovering over the book's own row gives from equal to to and is skipped.
    if (from >= 0 && to >= 0 && from != to) currentMove.value(from, to)
    // Auto-scroll when the dragged row nears either edge of the viewport.
    val info = listState.layoutInfo
    val edge = with(pointerScope) { 48.dp.toPx() }
    val delta = when {
        // With 48.dp at density 2, edge is 96px, so each step inside the bottom band scrolls 24px;
        // the bottom band is checked first.
        touchY.element > info.viewportEndOffset - edge -> edge / 4f
        touchY.element < info.viewportStartOffset + edge -> -edge / 4f
        else -> 0f
    }
    // scrollBy suspends, so it runs in a launched coroutine, since this step function itself does
    // not suspend.
    if (delta != 0f) scope.launch { listState.scrollBy(delta) }
}
