/*
 * Resumes a draft try-on project. It asks projects for the draft of initialProject, then passes
 * that project and its bytes to restoreProject, together with all screen states unchanged.
 */
package ru.rennono.inucar.feature.tryon

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlin.Pair

import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex

import ru.rennono.inucar.data.local.LocalRecords

internal suspend fun resumeDraftProject(
    projects: TryOnProjects,
    initialProject: String,
    flow: TryOnFlow,
    home: TryOnPage,
    context: Context,
    recognitionTask: MutableState<Job?>,
    photoName: MutableState<String?>,
    recognitionInput: MutableState<Pair<String, TryOnVehicleSource>?>,
    recognitionReport: MutableState<TryOnVehicleReport?>,
    confirmedVehicle: MutableState<TryOnVehicleFields?>,
    photoVehicleId: MutableState<String?>,
    look: TryOnLook?,
    local: LocalRecords,
    visualCheck: Boolean,
    binding: TryOnFlowHost.Binding?,
    lookJson: MutableState<String?>,
    draftWrite: Mutex,
    drafts: TryOnDraftStore,
    draftOwner: String?,
    draftError: MutableState<Boolean>,
    previewName: MutableState<String?>,
    previewSourceKey: MutableState<String?>,
    exterior: MutableState<Boolean>,
    page: MutableState<TryOnPage>
) {
    // checkNotNull throws IllegalStateException when resumeDraft returns null, so callers must
    // only call this when initialProject has a resumable draft.
    val (project, bytes) = checkNotNull(projects.resumeDraft(initialProject))
    // Arguments are positional, so they must follow restoreProject's parameter order; projects,
    // project and bytes go last.
    restoreProject(
        flow, home, context, recognitionTask, photoName, recognitionInput, recognitionReport,
        confirmedVehicle, photoVehicleId, look, local, visualCheck, binding, lookJson, draftWrite,
        drafts, draftOwner, draftError, previewName, previewSourceKey, exterior, page,
        projects, project, bytes
    )
}
