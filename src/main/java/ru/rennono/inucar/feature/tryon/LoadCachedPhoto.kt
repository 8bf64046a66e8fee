/*
 * Reads photo bytes and passes them to TryOnPhotos.cache, with both the read and the call running
 * on the IO dispatcher.
 */
package ru.rennono.inucar.feature.tryon

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun loadCachedPhoto(
    context: Context,
    read: suspend () -> ByteArray,
) = withContext(Dispatchers.IO) {
    TryOnPhotos.cache(
        context = context,
        jpeg = read(),
    )
}
