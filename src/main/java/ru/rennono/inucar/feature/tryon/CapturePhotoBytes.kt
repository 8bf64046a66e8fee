/*
 * Passes a captured photo's content URI to TryOnPhotos.normalize and returns the resulting byte
 * array.
 */
package ru.rennono.inucar.feature.tryon

import android.content.Context
import android.net.Uri

private suspend fun capturePhotoBytes(
    context: Context,
    uri: Uri,
): ByteArray =
    TryOnPhotos.normalize(
        context = context,
        uri = uri,
    )
