/*
 * Pairs a camera bitmap with its frame number and the timing that later decides which output to
 * show.
 */
package ru.rennono.inucar.feature.tryon

import android.graphics.Bitmap

data class LabCameraFrame(
    val bitmap: Bitmap,
    val number: Long,
    val timing: LiveFrameTiming,
)
