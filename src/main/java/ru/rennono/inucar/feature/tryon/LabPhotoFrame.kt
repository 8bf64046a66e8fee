/*
 * Holds a photo bitmap, its source bytes and an optional prepared mask bundled with it.
 */
package ru.rennono.inucar.feature.tryon

import android.graphics.Bitmap

data class LabPhotoFrame(
    val bitmap: Bitmap,
    val source: ByteArray,
    val bundledMask: PreparedTryOnPhotoMask? = null,
)
