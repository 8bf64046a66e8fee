/*
 * Bundles the inputs of saveProject into a no-argument callback, so a save is started with the
 * project data captured when the object was built.
 */
package ru.rennono.inucar.feature.tryon

import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * draftPhoto, projectKey, projectSaved, look, vehicleId and preview are fixed at construction,
 * while the three MutableState fields let saveProject update the saving flag, the saved key and
 * the dialog flag in Compose state.
 */
private class TryOnSaveProjectAction(
    private val projects: TryOnProjects,
    private val draftPhoto: File,
    private val projectKey: String,
    private val projectSaved: Boolean,
    private val scope: CoroutineScope,
    private val savingProjectDelegate: MutableState<Boolean>,
    private val saveTitle: Film,
    private val defaultProjectTitle: String,
    private val look: TryOnLook?,
    private val vehicleId: String?,
    private val preview: File?,
    private val savedKeyDelegate: MutableState<String?>,
    private val savedDialogDelegate: MutableState<Boolean>
) : () -> Unit {
    /**
     * scope is passed on, so any coroutine saveProject launches in it is cancelled together with
     * that scope.
     */
    override fun invoke() =
        saveProject(
            projects = projects,
            draftPhoto = draftPhoto,
            projectKey = projectKey,
            projectSaved = projectSaved,
            scope = scope,
            savingProjectDelegate = savingProjectDelegate,
            saveTitle = saveTitle,
            defaultProjectTitle = defaultProjectTitle,
            look = look,
            vehicleId = vehicleId,
            preview = preview,
            savedKeyDelegate = savedKeyDelegate,
            savedDialogDelegate = savedDialogDelegate
        )
}
