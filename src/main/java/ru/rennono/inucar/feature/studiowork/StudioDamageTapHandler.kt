/*
 * Turns taps on the damage canvas into one of two actions: opening an existing mark or placing a
 * new one. Marks carry coordinates relative to the canvas, so each tap scales them by the current
 * pixel size. The marks and both callbacks are read through State holders at tap time, so the
 * gesture loop keeps working with the latest values.
 */
package ru.rennono.inucar.feature.studiowork

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.sqrt
import kotlin.reflect.KFunction
import ru.rennono.inucar.ui.design.InUCarLayout

/**
 * Opens the nearest mark when the tap lands within half a minimum touch target of it,
 * otherwise places a new mark at the tap position relative to the canvas size.
 */
internal class StudioDamageTapHandler(
    private val marksLatest: State<List<StudioDamageMark>>,
    private val openLatest: State<KFunction<Unit>>,
    private val placeLatest: State<KFunction<Unit>>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Taps on a zero-width or zero-height canvas are ignored, which also keeps the later
        // divisions by size from producing infinite or NaN coordinates.
        detectTapGestures { offset ->
            if (size.width > 0 && size.height > 0) {
                // For example, a mark at (0.5, 0.5) on a 200×100 px canvas sits at (100, 50); a
                // tap at (103, 54) is 5 px away.
                fun distance(mark: StudioDamageMark): Double {
                    val dx = mark.x * size.width - offset.x
                    val dy = mark.y * size.height - offset.y
                    return sqrt(dx * dx + dy * dy)
                }
                // An empty list gives null here, so the tap always falls through to placing a new
                // mark.
                val nearest = marksLatest.value.minByOrNull(::distance)
                // Distance is in pixels, so the dp target is converted with toPx and halved to get
                // a hit radius.
                val touched = nearest?.takeIf { distance(it) <= InUCarLayout.minimumTarget.toPx() / 2 }
                if (touched != null) {
                    @Suppress("UNCHECKED_CAST")
                    (openLatest.value as (String) -> Unit)(touched.id)
                } else {
                    // For example, a tap at (50, 25) on a 200×100 px canvas places a mark at
                    // (0.25, 0.25).
                    @Suppress("UNCHECKED_CAST")
                    (placeLatest.value as (Double, Double) -> Unit)(
                        offset.x / size.width.toDouble(),
                        offset.y / size.height.toDouble()
                    )
                }
            }
        }
    }
}
