/*
 * Reads the photo's bytes on the IO dispatcher, then builds a preview bitmap at the requested
 * dimension through TryOnPhotos.
 */
package ru.rennono.inucar.feature.tryon

import android.graphics.Bitmap

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun photoPreview(photo: File, dimension: Int): Bitmap = withContext(Dispatchers.IO) {
    TryOnPhotos.preview(photo.readBytes(), dimension)
}
