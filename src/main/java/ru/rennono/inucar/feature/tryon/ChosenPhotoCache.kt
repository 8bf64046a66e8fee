/*
 * Normalizes the studio car's photo, then caches it; returns null at once when the car has no
 * photo.
 */
package ru.rennono.inucar.feature.tryon

import android.content.Context

internal fun cacheChosenPhoto(context: Context, studioCar: TryOnStudioCar): String? {
    val normalized = TryOnPhotos.normalize(context, studioCar.photo ?: return null)
    return TryOnPhotos.cache(context, normalized)
}
