package ru.rennono.inucar.feature.tryon.interior

import androidx.compose.runtime.MutableState

import ru.rennono.inucar.feature.tryon.TryOnAllowance

/**
 * Wraps interiorTuningContentUpdate as an (InteriorLook) -> Unit so it can be passed wherever a
 * look callback is expected.
 */
private class InteriorLookUpdate(
    private val editingLocked: Boolean,
    private val lookState: MutableState<InteriorLook>,
    private val issueState: MutableState<InteriorIssue?>,
    private val failureState: MutableState<InteriorFailure?>,
    private val allowanceState: MutableState<TryOnAllowance?>,
    private val fixture: InteriorFixture?,
    private val receipts: FileInteriorReceipts?,
    private val guestLooks: InteriorLookStore,
    private val storeErrorState: MutableState<Boolean>,
) : (InteriorLook) -> Unit {
    override fun invoke(look: InteriorLook) {
        // Captured state is forwarded unchanged; only the look differs between calls.
        interiorTuningContentUpdate(
            editingLocked = editingLocked,
            lookState = lookState,
            issueState = issueState,
            failureState = failureState,
            allowanceState = allowanceState,
            fixture = fixture,
            receipts = receipts,
            guestLooks = guestLooks,
            storeErrorState = storeErrorState,
            look = look,
        )
    }
}
