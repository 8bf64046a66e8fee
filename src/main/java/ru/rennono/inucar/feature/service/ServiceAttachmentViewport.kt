/*
 * Holds zoom and pan for an attachment preview and folds each gesture into a new state, clamping
 * scale to 1..6 and pan so the fitted media stays within its edges.
 */
package ru.rennono.inucar.feature.service

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import kotlin.math.min

data class ServiceAttachmentViewport(
    val scale: Float = 1f,
    val offset: Offset = Offset.Zero
) {
    fun transformed(
        zoom: Float,
        pan: Offset,
        viewport: IntSize,
        media: IntSize
    ): ServiceAttachmentViewport {
        // Unmeasured or empty sizes leave the state unchanged and avoid dividing by zero below.
        if (viewport.width <= 0 || viewport.height <= 0 || media.width <= 0 || media.height <= 0) {
            return this
        }
        val nextScale = (scale * zoom).coerceIn(1f, 6f)
        // Back at 1x the pan is dropped, so the media recenters.
        if (nextScale == 1f) return ServiceAttachmentViewport()

        val viewportWidth = viewport.width.toFloat()
        val viewportHeight = viewport.height.toFloat()
        // Fit-inside scale: 1000x500 media in a 500x500 viewport gives 0.5, and at scale 2 maxX is
        // 250.
        val baseScale = min(viewportWidth / media.width, viewportHeight / media.height)
        // How far the scaled media may be panned on each axis before its edge enters the viewport.
        val maxX = ((media.width * baseScale * nextScale - viewportWidth) / 2f).coerceAtLeast(0f)
        val maxY = ((media.height * baseScale * nextScale - viewportHeight) / 2f).coerceAtLeast(0f)
        // Scaling the old offset by the scale ratio keeps the zoom anchored: offset 10 going from
        // scale 2 to 4 becomes 20 before pan.
        val nextOffset = (offset * (nextScale / scale) + pan).let { point ->
            Offset(
                if (maxX > 0f) point.x.coerceIn(-maxX, maxX) else 0f,
                if (maxY > 0f) point.y.coerceIn(-maxY, maxY) else 0f
            )
        }
        return ServiceAttachmentViewport(nextScale, nextOffset)
    }
}
