/*
 * Imports a picked photo and writes the outcome into Compose state: the normalized photo's name on
 * success, or the error flag on failure.
 */
package ru.rennono.inucar.feature.tryon

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

internal suspend fun importPhoto(
    context: Context,
    uri: Uri,
    photoName: MutableState<String>,
    importedError: MutableState<Boolean>,
    importing: MutableState<Boolean>
) {
    // Failures come back through onFailure and set importedError instead of being thrown.
    loadForTryOn { pickPhoto(context, uri) }
        .onSuccess { normalizedPhoto -> setPhotoName(photoName, normalizedPhoto) }
        .onFailure { setImportedError(importedError, true) }
    // Runs after either outcome, so the importing flag is cleared in both cases; setting it to
    // true is left to the caller.
    setImporting(importing, false)
}

private fun setPhotoName(state: MutableState<String>, name: String) { state.value = name }

private fun setImportedError(state: MutableState<Boolean>, error: Boolean) { state.value = error }

private fun setImporting(state: MutableState<Boolean>, importing: Boolean) { state.value = importing }
