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

/**
 * Applies a look edit: ignored while editing is locked or when the look is unchanged; otherwise
 * it clears the last issue, failure and allowance and saves the look (to the account's receipts,
 * or to the guest store without them). A fixture is never persisted. A failed save raises the
 * store-error dialog and keeps the edited look on screen.
 */
internal fun interiorTuningContentUpdate(
    editingLocked: Boolean,
    lookState: MutableState<InteriorLook>,
    issueState: MutableState<InteriorIssue?>,
    failureState: MutableState<InteriorFailure?>,
    allowanceState: MutableState<TryOnAllowance?>,
    fixture: InteriorFixture?,
    receipts: FileInteriorReceipts?,
    guestLooks: InteriorLookStore,
    storeErrorState: MutableState<Boolean>,
    look: InteriorLook,
) {
    if (editingLocked || look == lookState.value) return
    lookState.value = look
    issueState.value = null
    failureState.value = null
    allowanceState.value = null
    if (fixture != null) return
    try {
        if (receipts == null) guestLooks.save(look) else receipts.saveLook(look)
    } catch (e: Exception) {
        storeErrorState.value = true
    }
}
