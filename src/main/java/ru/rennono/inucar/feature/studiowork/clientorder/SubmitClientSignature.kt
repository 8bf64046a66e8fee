/*
 * Checks that the order's signing is still active, then sends the client's signature payload for
 * the linked order and request and returns the receipt, in the same check-then-call order as the
 * document and signature fetch helpers.
 */
package ru.rennono.inucar.feature.studiowork.clientorder

import androidx.compose.runtime.MutableState
import ru.rennono.inucar.data.ClientSignatureReceipt
import ru.rennono.inucar.data.ClientSignatureSubmission
import ru.rennono.inucar.data.InUCarApi
import ru.rennono.inucar.ui.shell.ClientOrderLink
import ru.rennono.inucar.ui.shell.PendingRoute
import ru.rennono.inucar.ui.wiring.WiringScope

/**
 * Submits the client's signature for this order's signing request, after
 * checking that the signing is still active.
 */
internal suspend fun submitClientSignature(
    api: InUCarApi,
    link: ClientOrderLink,
    requestId: String,
    payload: ClientSignatureSubmission,
    target: ClientOrderSigning,
    scope: WiringScope,
    event: PendingRoute,
    state: MutableState<ClientOrderLoad>,
    session: String,
): ClientSignatureReceipt {
    // Reads state.value at call time, so the check sees the current load rather than one captured
    // earlier.
    target.requireActive(scope, event, state.value)
    // Runs only if requireActive returns normally.
    return api.submitClientSignature(session, link, requestId, payload)
}
