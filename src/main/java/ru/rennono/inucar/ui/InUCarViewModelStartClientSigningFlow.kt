package ru.rennono.inucar.ui

import ru.rennono.inucar.data.ClientDocument
import ru.rennono.inucar.data.SessionHandle
import ru.rennono.inucar.ui.shell.ClientOrderLink
import ru.rennono.inucar.ui.wiring.AccountWiring

/**
 * Fetches the client document for [link] within the session identified by [handle].
 */
suspend fun InUCarViewModel.startClientSigningFlow(
    handle: SessionHandle,
    link: ClientOrderLink,
    requestId: String,
): ClientDocument =
    AccountWiring.withSession(handle) { token ->
        api.clientDocument(token, link, requestId)
    }
