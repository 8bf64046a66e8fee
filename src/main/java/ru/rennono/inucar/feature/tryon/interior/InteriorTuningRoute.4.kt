/*
 * Wires an interior try-on shelf to a render action that works through shared state holders. The
 * shelf composable reads those holders to tell the shelf whether a photo exists, whether rendering
 * is allowed, whether work is busy and whether a receipt is saved, and it hands its click to
 * renderInteriorTuning. That function checks the photo and render readiness, saves the look when
 * no receipt exists, and primes the stamp, focus hint, issue, message and busy holders. It then
 * launches interior in the given scope, passing many of the same holders so the launched work can
 * write its results back where the shelf reads them. onZoneTapped routes a tap either back to the
 * kit panel or to the caller.
 */
package ru.rennono.inucar.feature.tryon.interior

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.rennono.inucar.data.SessionHandle
import ru.rennono.inucar.feature.tryon.TryOnAllowance

/**
 * Returns quietly without a photo, when canRender says no, or when saving a missing receipt fails,
 * so nothing is launched or changed in those cases.
 */
private fun renderInteriorTuning(
    photo: InteriorPhoto?,
    reroll: Boolean,
    async: Boolean,
    service: InteriorTryOnService?,
    fixture: InteriorFixture?,
    exit: () -> Unit,
    defaultStamp: Boolean,
    haptics: HapticFeedback,
    scope: CoroutineScope,
    saved: MutableState<InteriorReceipt?>,
    estimate: Boolean,
    interaction: MutableState<Boolean>,
    open: MutableState<Boolean>,
    look: MutableState<InteriorLook>,
    busy: MutableState<Boolean>,
    consoleOpen: MutableState<Boolean>,
    receipts: FileInteriorReceipts,
    receiptStore: InteriorLookStore,
    saveError: MutableState<Boolean>,
    stamp: MutableState<Boolean>,
    focused: MutableState<Boolean>,
    focusHint: MutableState<Boolean>,
    issue: MutableState<InteriorIssue?>,
    failure: MutableState<InteriorFailure?>,
    allowance: MutableState<TryOnAllowance?>,
    message: MutableState<String?>,
    render: InteriorRenderApi?,
    handle: SessionHandle,
    result: MutableState<InteriorResult?>,
    replaceRequested: (InteriorPhoto) -> Unit,
    reference: String? = null,
) {
    if (photo == null) return
    val receipt = readReceipt(saved)
    val canRender = canRender(
        estimate,
        photo,
        interaction,
        open,
        look,
        busy,
        consoleOpen,
    )
    if (!canRender) return
    // Without a stored receipt the current look has to be saved first.
    if (receipt == null && !save(fixture, receipts, receiptStore, saveError, readLook(look))) return
    // Example: with reroll false, no receipt, no reference and async true, this is true; once a
    // receipt exists, only reroll decides.
    val shouldReroll = reroll || (receipt == null && reference == null && async)
    // Ends the flow through exit when there is no reroll and neither a service nor a fixture is
    // available to work with.
    if (!shouldReroll && service == null && fixture == null) {
        exit()
        return
    }
    // Reads the look before launching, so the coroutine starts from the look as it was at the tap,
    // even if the look holder changes later.
    val initialLook = readLook(look)
    // A stored receipt's stamp wins, and defaultStamp is used only when there is no receipt; the
    // chosen value is written to stamp and also given to the coroutine.
    val studioStamp = receipt?.studioStamp ?: defaultStamp
    setStamp(stamp, studioStamp)
    haptics.performHapticFeedback(HapticFeedbackType.Confirm)
    // Copies the current focus state, which the shelf's onFocusChanged keeps in focused, into the
    // focus hint.
    setFocusHint(focusHint, readFocused(focused))
    // Clears the issue, failure, allowance and message left from an earlier run before marking the
    // work busy.
    clearIssue(issue, failure, allowance)
    setMessage(message, null)
    setBusy(busy, true)
    // This function never resets busy itself; the launched interior call receives the busy holder
    // along with saved, look, open and result.
    scope.launch {
        interior(
            shouldReroll,
            haptics,
            exit,
            studioStamp,
            render,
            handle,
            receipts,
            photo,
            fixture,
            initialLook,
            reference,
            service,
            receipt,
            result,
            message,
            issue,
            failure,
            allowance,
            replaceRequested,
            saved,
            look,
            open,
            busy,
        )
    }
}

/**
 * Returns to the kit panel when the wheel zone is highlighted; any other zone calls onSelected.
 */
private fun onZoneTapped(
    onSelected: () -> Unit,
    selection: MutableState<InteriorConsoleSelection>,
) {
    // While the wheel is highlighted, a tap returns to the kit panel instead of leaving.
    if (readConsoleSelection(selection).highlightedZone == InteriorConsoleZone.Wheel) {
        writeConsoleSelection(selection, readConsoleSelection(selection).copy(InteriorConsolePanel.Kit))
    } else {
        onSelected()
    }
}

/**
 * Passes positional values to InteriorTryOnShelf, in order: photo present, render allowed, busy,
 * receipt saved, and render or fixture available.
 */
@Composable
private fun InteriorTuningShelf(
    photo: InteriorPhoto?,
    render: InteriorRenderApi?,
    fixture: InteriorFixture?,
    interaction: MutableState<Boolean>,
    estimate: Boolean,
    receipts: FileInteriorReceipts,
    receiptStore: InteriorLookStore,
    saveError: MutableState<Boolean>,
    reroll: Boolean,
    async: Boolean,
    service: InteriorTryOnService?,
    exit: () -> Unit,
    defaultStamp: Boolean,
    haptics: HapticFeedback,
    scope: CoroutineScope,
    handle: SessionHandle,
    replaceRequested: (InteriorPhoto) -> Unit,
    requester: FocusRequester,
    open: MutableState<Boolean>,
    look: MutableState<InteriorLook>,
    busy: MutableState<Boolean>,
    consoleOpen: MutableState<Boolean>,
    saved: MutableState<InteriorReceipt?>,
    stamp: MutableState<Boolean>,
    focused: MutableState<Boolean>,
    focusHint: MutableState<Boolean>,
    issue: MutableState<InteriorIssue?>,
    failure: MutableState<InteriorFailure?>,
    allowance: MutableState<TryOnAllowance?>,
    message: MutableState<String?>,
    result: MutableState<InteriorResult?>,
    sheetOpen: MutableState<Boolean>,
) {
    InteriorTryOnShelf(
        photo != null,
        canRender(
            estimate,
            photo,
            interaction,
            open,
            look,
            busy,
            consoleOpen,
        ),
        readBusy(busy),
        readReceipt(saved) != null,
        render != null || fixture != null,
        {
            // The reference argument is not passed here, so it stays null; with no receipt,
            // shouldReroll then depends only on reroll and async.
            renderInteriorTuning(
                photo,
                reroll,
                async,
                service,
                fixture,
                exit,
                defaultStamp,
                haptics,
                scope,
                saved,
                estimate,
                interaction,
                open,
                look,
                busy,
                consoleOpen,
                receipts,
                receiptStore,
                saveError,
                stamp,
                focused,
                focusHint,
                issue,
                failure,
                allowance,
                message,
                render,
                handle,
                result,
                replaceRequested,
            )
        },
        if (readReceipt(saved) != null && service != null) {
            { setSheetOpen(sheetOpen, true) }
        } else {
            // The sheet action exists only when both a saved receipt and a service are present;
            // otherwise the shelf gets null.
            null
        },
        Modifier.focusRequester(requester)
            .onFocusChanged { setFocused(focused, it.isFocused) },
    )
}
