/*
 * Follows one pointer from its first press and decides whether the press becomes a horizontal
 * swipe. A secondary-button press goes to onContextMenu when one is given. Before the drag passes
 * isExpenseHorizontalSwipe, events stay unconsumed and tracking stops if another handler consumes
 * them. After that, each move is consumed and its x offset goes to onDrag, and onFinished receives
 * the release offset or null.
 */
package ru.rennono.inucar.feature.expenses

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.unit.Dp

internal suspend fun AwaitPointerEventScope.horizontalSwipe(onContextMenu: (() -> Unit)?, minimumDistance: Dp, onFinished: (Float?) -> Unit, onDrag: (Float) -> Unit) {
    val down = awaitFirstDown(requireUnconsumed = false)
    if (currentEvent.buttons.isSecondaryPressed && onContextMenu != null) { down.consume(); onContextMenu(); return }
    val threshold = minimumDistance.toPx()
    var active = false
    try {
        while (true) {
            val event = awaitPointerEvent()
            // A second pressed pointer ends tracking, and the finally block then reports null for
            // an active swipe.
            if (event.changes.any { change -> change.id != down.id && change.pressed }) break
            val change = event.changes.firstOrNull { change -> change.id == down.id } ?: break
            val drag = change.position - down.position
            if (change.isConsumed) break
            if (!change.pressed) {
                // Clearing active here stops finally from calling onFinished a second time.
                if (active) { change.consume(); active = false; onFinished(drag.x.takeIf { isExpenseHorizontalSwipe(drag.x, drag.y, threshold) }) }
                break
            }
            if (!active && isExpenseHorizontalSwipe(drag.x, drag.y, threshold)) active = true
            if (active) { change.consume(); onDrag(drag.x); continue }
            // Let other handlers see the event first; stop if one of them took it
            val finalChange = awaitPointerEvent(PointerEventPass.Final).changes.firstOrNull { it.id == down.id }
            if (finalChange == null || finalChange.isConsumed) break
        }
    } finally {
        if (active) onFinished(null)
    }
}
