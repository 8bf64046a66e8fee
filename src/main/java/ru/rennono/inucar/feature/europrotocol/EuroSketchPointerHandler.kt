/*
 * Passes each pointer gesture on the sketch canvas to EuroSketchGesture. The handler waits for
 * gestures one after another and gives each one the haptics, the input scope and the shared
 * states. Those states are passed as holders, so the values the surrounding UI writes are read
 * while a gesture runs, not when the handler was built.
 */
package ru.rennono.inucar.feature.europrotocol

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private class EuroSketchPointerHandler(
    private val haptics: HapticFeedback,
    private val pointsDelegate: MutableState<List<EuroPoint>>,
    private val toolDelegate: MutableState<EuroSketchTool>,
    private val latestEditDelegate: State<MutableState<EuroSketch>>,
    private val updateDelegate: State<(EuroSketch) -> Unit>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        val pointerInputScope = this
        pointerInputScope.awaitEachGesture {
            // The tool is passed as a lambda rather than a value, so each read during the gesture
            // returns whatever tool is selected at that moment.
            EuroSketchGesture(
                haptics,
                pointerInputScope,
                pointsDelegate,
                { toolDelegate.value },
                latestEditDelegate,
                updateDelegate
            )
        }
    }

    companion object {
        // Converts a pointer position into fractions of the input area's width and height.
        private fun normalize(pointerInputScope: PointerInputScope, position: Offset): EuroPoint {
            return EuroPoint(
                position.x.toDouble() / pointerInputScope.size.width,
                position.y.toDouble() / pointerInputScope.size.height
            )
        }
    }
}
