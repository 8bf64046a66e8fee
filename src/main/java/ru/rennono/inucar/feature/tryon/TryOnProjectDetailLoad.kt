package ru.rennono.inucar.feature.tryon

import androidx.compose.runtime.MutableState

private class TryOnProjectDetailLoad(
    private val store: TryOnProjects,
    private val project: SavedTryOnProject,
    private val onContinue: suspend (SavedTryOnProject, ByteArray) -> Unit,
    private val failure: MutableState<Boolean>,
    private val continuing: MutableState<Boolean>,
) {
    suspend fun run() {
        // A missing draft or a failing continuation both end up as a failed result.
        val result = loadForTryOn {
            val (resumed, bytes) = checkNotNull(store.resumeDraft(project.id))
            onContinue(resumed, bytes)
        }
        failure.value = result.isFailure
        // continuing is cleared on success and failure alike, after failure is set, so observers
        // see the outcome before the busy flag drops.
        continuing.value = false
    }
}
