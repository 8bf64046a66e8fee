/*
 * Deletes a content URI on the IO dispatcher, ignoring any failure.
 */
package ru.rennono.inucar.feature.tryon.interior

import android.content.Context
import android.net.Uri

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Suppress("SwallowedException") internal suspend fun deleteCameraUri(context: Context, uri: Uri) = withContext(Dispatchers.IO) {
    runCatching { context.contentResolver.delete(uri, null, null) }
    // Keeps the function's inferred return type Unit, not the Result from runCatching.
    Unit
}
