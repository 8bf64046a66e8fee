package ru.rennono.inucar.feature.studiowork.clientorder

import androidx.compose.runtime.MutableState
import ru.rennono.inucar.data.ClientSignatureReceipt
import ru.rennono.inucar.data.InUCarApi
import ru.rennono.inucar.ui.shell.ClientOrderLink
import ru.rennono.inucar.ui.shell.PendingRoute
import ru.rennono.inucar.ui.wiring.WiringScope

/**
 * Loads the client's signature state for this order's signing request, after
 * checking that the signing is still active.
 */
internal suspend fun fetchClientSignature(
    api: InUCarApi,
    link: ClientOrderLink,
    requestId: String,
    target: ClientOrderSigning,
    scope: WiringScope,
    event: PendingRoute,
    state: MutableState<ClientOrderLoad>,
    session: String,
): ClientSignatureReceipt {
    target.requireActive(scope, event, state.value)
    return api.clientSignature(session, link, requestId)
}
