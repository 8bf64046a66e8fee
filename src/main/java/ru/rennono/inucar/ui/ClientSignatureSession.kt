/*
 * Fetches the client signature receipt for one order link and request id. The API call runs inside
 * AccountWiring.withSession, which hands it the token for the session handle.
 */
package ru.rennono.inucar.ui

import ru.rennono.inucar.data.ClientSignatureReceipt
import ru.rennono.inucar.data.SessionHandle
import ru.rennono.inucar.ui.shell.ClientOrderLink
import ru.rennono.inucar.ui.wiring.AccountWiring

internal class ClientSignatureSession(
    private val handle: SessionHandle,
    private val viewModel: InUCarViewModel,
    private val link: ClientOrderLink,
    private val requestId: String,
) {
    suspend operator fun invoke(): ClientSignatureReceipt = AccountWiring.withSession(handle) { token ->
        viewModel.api.clientSignature(token, link, requestId)
    }
}
