/*
 * Reads a garage photo's raw bytes, then passes them through TryOnPhotos.normalize.
 */
package ru.rennono.inucar.feature.tryon

import android.content.Context

private suspend fun readPhotoBytes(
    context: Context,
    photo: TryOnGaragePhoto,
): ByteArray =
    TryOnPhotos.normalize(
        context = context,
        bytes = photo.read(),
    )
