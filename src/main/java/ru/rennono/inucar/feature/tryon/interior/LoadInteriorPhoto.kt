package ru.rennono.inucar.feature.tryon.interior

import android.content.Context
import android.net.Uri

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.rennono.inucar.feature.tryon.TryOnPhotos

// A temporary source (camera capture) is removed once it has been read, even on failure.
internal suspend fun loadInteriorPhoto(context: Context, uri: Uri, temporary: Boolean): InteriorPhoto = withContext(Dispatchers.IO) {
    // The preview is built from the normalized bytes, and cacheName stays null. runCatching keeps
    // a failed delete from replacing the read's own exception.
    try { val jpeg = TryOnPhotos.normalize(context, uri); InteriorPhoto(jpeg, TryOnPhotos.preview(jpeg, 1440)) } finally { if (temporary) runCatching { context.contentResolver.delete(uri, null, null) } }
}
