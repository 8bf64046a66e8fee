/*
 * Deletes a saved try-on project through the store and writes the outcome into two Compose state
 * holders: whether the delete failed, and that deleting has finished.
 */
package ru.rennono.inucar.feature.tryon

import androidx.compose.runtime.MutableState

/**
 * Удаляет проект через [store], транслирует результат в UI-state.
 */
internal suspend fun deleteTryOnProject(
    store: TryOnProjects,
    project: SavedTryOnProject,
    deleteFailed: MutableState<Boolean>,
    deleting: MutableState<Boolean>,
) {
    val result = loadForTryOn { store.delete(project) }
    deleteFailed.value = result.isFailure
    // deleting is cleared on either result.
    deleting.value = false
}
