/*
 * Binds the inputs of chooseLook into one object that takes the look the user selects and hands it
 * on together with everything captured at construction.
 */
package ru.rennono.inucar.feature.tryon

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.sync.Mutex
import ru.rennono.inucar.data.local.LocalRecords

/**
 * look is fixed when the object is built, while selected arrives with each call; drafts and
 * draftOwner are nullable and are passed on as they are.
 */
private class TryOnChooseLookAction(
    private val look: TryOnLook?,
    private val flow: TryOnFlow,
    private val local: LocalRecords,
    private val visualCheck: Boolean,
    private val binding: TryOnFlowHost.Binding,
    private val lookJsonDelegate: MutableState<String?>,
    private val draftWrite: Mutex,
    private val drafts: TryOnDraftStore?,
    private val draftOwner: String?,
    private val draftErrorDelegate: MutableState<Boolean>
) : (TryOnLook) -> Unit {
    /**
     * Every call passes the same draftWrite Mutex, so chooseLook can keep draft writes from
     * different calls from overlapping.
     */
    override fun invoke(selected: TryOnLook) = chooseLook(
        look = look,
        flow = flow,
        local = local,
        visualCheck = visualCheck,
        binding = binding,
        lookJsonDelegate = lookJsonDelegate,
        draftWrite = draftWrite,
        drafts = drafts,
        draftOwner = draftOwner,
        draftErrorDelegate = draftErrorDelegate,
        selected = selected
    )
}
