package ru.rennono.inucar.feature.tryon.interior

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.PointerInputEventHandler

/** Maps a tap on the artwork to its zone and passes it to the current selection callback. */
internal fun artworkTapHandler(artworkSelect: State<(InteriorShowroomZone) -> Unit>): PointerInputEventHandler = PointerInputEventHandler {
    // The callback is read from the State on each tap, so a new lambda applies without restarting
    // detection. Taps outside every zone do nothing.
    detectTapGestures { point ->
        InteriorCabinGeometry.zoneAt(point, Size(size.width.toFloat(), size.height.toFloat()))?.let(artworkSelect.value)
    }
}
