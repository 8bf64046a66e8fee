/*
 * Turns project restoration into a suspending callback that takes only the saved project and its
 * optional bytes. The projects store, flow, context, draft mutex and store, and the page,
 * recognition, vehicle, look, draft-error and preview state holders are all fixed when the object
 * is built. Each call passes everything to restoreProject and suspends until it returns.
 */
package ru.rennono.inucar.feature.tryon

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import kotlin.Pair
import ru.rennono.inucar.data.local.LocalRecords

private class TryOnRestoreProject(
    private val projects: TryOnProjects,
    private val flow: TryOnFlow,
    private val home: TryOnPage,
    private val context: Context,
    private val recognitionTask: MutableState<Job?>,
    private val photoNameState: MutableState<String?>,
    private val recognitionInputState: MutableState<Pair<String, TryOnVehicleSource>?>,
    private val recognitionReportState: MutableState<TryOnVehicleReport?>,
    private val confirmedVehicleState: MutableState<TryOnVehicleFields?>,
    private val photoVehicleIdState: MutableState<String?>,
    private val look: TryOnLook,
    private val local: LocalRecords,
    private val visualCheck: Boolean,
    private val binding: TryOnFlowHost.Binding,
    private val lookJsonState: MutableState<String?>,
    private val draftWrite: Mutex,
    private val drafts: TryOnDraftStore,
    private val draftOwner: String,
    private val draftErrorState: MutableState<Boolean>,
    private val previewNameState: MutableState<String?>,
    private val previewSourceKeyState: MutableState<String?>,
    private val exteriorState: MutableState<Boolean>,
    private val pageState: MutableState<TryOnPage>,
) : suspend (SavedTryOnProject, ByteArray?) -> Unit {
    override suspend fun invoke(project: SavedTryOnProject, bytes: ByteArray?) {
        // The arguments are positional, so their order must match restoreProject. projects is
        // captured first but passed after pageState, just before project and bytes. Reordering
        // either list would bind values to the wrong parameters, and the compiler catches this
        // only when the swapped types differ.
        restoreProject(
            flow,
            home,
            context,
            recognitionTask,
            photoNameState,
            recognitionInputState,
            recognitionReportState,
            confirmedVehicleState,
            photoVehicleIdState,
            look,
            local,
            visualCheck,
            binding,
            lookJsonState,
            draftWrite,
            drafts,
            draftOwner,
            draftErrorState,
            previewNameState,
            previewSourceKeyState,
            exteriorState,
            pageState,
            projects,
            project,
            bytes,
        )
    }
}
