/*
 * Encodes the preview bitmap to JPEG, adds the current time and coverage, and stores the result as
 * a local sketch, returning the store's string result.
 */
package ru.rennono.inucar.feature.tryon

import android.graphics.Bitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Сохранить локальный эскиз превью в проект (суспендная часть). */
suspend fun saveLocalSketchPreview(
    store: TryOnProjects,
    film: Film,
    frame: LabPhotoFrame,
    coverage: Double?,
    preview: Bitmap,
): String {
    // Compression runs on Dispatchers.IO, so it stays off the caller's thread.
    val bytes = withContext(Dispatchers.IO) { TryOnPhotos.jpeg(preview) }
    return store.saveLocalSketch(
        title = film.labDisplayName,
        film = film,
        source = frame.source,
        preview = LocalTryOnPreview(bytes = bytes, createdAtMs = System.currentTimeMillis(), coverage = coverage),
    )
}
