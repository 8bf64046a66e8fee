/*
 * Submits a client signature for one order link and request id and returns the receipt. The API
 * call runs inside AccountWiring.withSession, which hands it the token for the handle, and each
 * call sends whatever submission it is given.
 */
package ru.rennono.inucar.ui

import ru.rennono.inucar.data.ClientSignatureReceipt
import ru.rennono.inucar.data.ClientSignatureSubmission
import ru.rennono.inucar.data.SessionHandle
import ru.rennono.inucar.ui.shell.ClientOrderLink
import ru.rennono.inucar.ui.wiring.AccountWiring

internal class ClientSignatureSubmitSession(
    private val handle: SessionHandle,
    private val viewModel: InUCarViewModel,
    private val link: ClientOrderLink,
    private val requestId: String,
) {
    suspend operator fun invoke(submission: ClientSignatureSubmission): ClientSignatureReceipt =
        AccountWiring.withSession(handle) { token ->
            viewModel.api.submitClientSignature(token, link, requestId, submission)
        }
}
