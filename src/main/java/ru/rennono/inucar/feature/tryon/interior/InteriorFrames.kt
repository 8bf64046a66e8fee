package ru.rennono.inucar.feature.tryon.interior

import android.graphics.Bitmap

/**
 * State of the before/after comparison frames.
 */
sealed interface InteriorFrames {
    /**
     * Ready needs both non-null bitmaps, so no state holds only one.
     */
    data object Loading : InteriorFrames
    data class Ready(val before: Bitmap, val after: Bitmap) : InteriorFrames
    data object Failed : InteriorFrames
}
