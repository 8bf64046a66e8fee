/*
 * Normalizes the photo at the URI, then caches it and returns the resulting string.
 */
package ru.rennono.inucar.feature.tryon

import android.content.Context
import android.net.Uri

internal fun cacheNormalizedPhoto(
    context: Context,
    uri: Uri
): String = TryOnPhotos.cache(context, TryOnPhotos.normalize(context, uri))
