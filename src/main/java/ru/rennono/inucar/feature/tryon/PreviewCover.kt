/*
 * Builds a preview Bitmap from photo bytes with a dimension of 400.
 */
package ru.rennono.inucar.feature.tryon

import android.graphics.Bitmap

private suspend fun previewCover(bytes: ByteArray): Bitmap =
    TryOnPhotos.preview(
        bytes = bytes,
        dimension = 400,
    )
