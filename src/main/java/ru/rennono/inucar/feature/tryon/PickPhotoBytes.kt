/*
 * Passes a picked photo's URI to TryOnPhotos.normalize and returns the resulting byte array.
 */
package ru.rennono.inucar.feature.tryon

import android.content.Context
import android.net.Uri

private suspend fun pickPhotoBytes(
    context: Context,
    uri: Uri,
): ByteArray =
    TryOnPhotos.normalize(
        context = context,
        uri = uri,
    )
