/*
 * Loads a saved project's cover, preferring preview bytes over source bytes.
 */
package ru.rennono.inucar.feature.tryon

import android.graphics.Bitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadProjectCover(
    projects: TryOnProjects,
    project: SavedTryOnProject
): Bitmap? {
    // The source is asked for only when preview returns null; null when neither has bytes.
    val bytes = projects.preview(project) ?: projects.source(project) ?: return null
    // Decoding runs on Dispatchers.Default.
    return withContext(Dispatchers.Default) { decodeCover(bytes) }
}
