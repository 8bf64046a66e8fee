package ru.rennono.inucar.feature.studiowork.clientorder

import androidx.compose.runtime.MutableState
import ru.rennono.inucar.data.ClientDocument
import ru.rennono.inucar.data.InUCarApi
import ru.rennono.inucar.ui.shell.ClientOrderLink
import ru.rennono.inucar.ui.shell.PendingRoute
import ru.rennono.inucar.ui.wiring.WiringScope

/**
 * Loads the client's document for this order's signing request, after checking
 * that the signing is still active.
 */
internal suspend fun fetchClientDocument(
    api: InUCarApi,
    link: ClientOrderLink,
    requestId: String,
    target: ClientOrderSigning,
    scope: WiringScope,
    event: PendingRoute,
    state: MutableState<ClientOrderLoad>,
    session: String,
): ClientDocument {
    target.requireActive(scope, event, state.value)
    return api.clientDocument(session, link, requestId)
}
