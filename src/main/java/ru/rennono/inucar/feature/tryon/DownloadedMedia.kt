/*
 * Internal pair holding a Bitmap together with its ExportImage.
 */
package ru.rennono.inucar.feature.tryon

import android.graphics.Bitmap

internal data class DownloadedMedia(
    val bitmap: Bitmap,
    val image: ExportImage,
)
