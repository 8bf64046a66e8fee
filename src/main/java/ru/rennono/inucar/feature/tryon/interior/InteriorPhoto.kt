/*
 * Bundles a photo's JPEG bytes, preview bitmap and optional cache name.
 */
package ru.rennono.inucar.feature.tryon.interior

import android.graphics.Bitmap

data class InteriorPhoto(
    val jpeg: ByteArray,
    val preview: Bitmap,
    val cacheName: String? = null
)
