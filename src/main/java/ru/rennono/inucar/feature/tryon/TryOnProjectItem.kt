/*
 * Renders the saved project at a given index as a row whose callbacks only write shared state.
 */
package ru.rennono.inucar.feature.tryon

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.TryOnProjectItem(
    index: Int,
    items: List<SavedTryOnProject>,
    store: TryOnProjects,
    selectedId: MutableState<String?>,
    pendingDelete: MutableState<SavedTryOnProject?>,
    deleting: MutableState<Boolean>,
) {
    val project = items[index]
    // Opening sets selectedId to the project's id. Deleting only marks the project in
    // pendingDelete, and the button is disabled while deleting is true.
    TryOnProjectRow(
        project = project,
        store = store,
        onOpen = { selectedId.value = project.id },
        onDelete = { pendingDelete.value = project },
        deleteEnabled = !deleting.value,
    )
}
