/*
 * Fetches the wallet envelope for a session through the API, unchanged.
 */
package ru.rennono.inucar.ui

import ru.rennono.inucar.data.InUCarApi
import ru.rennono.inucar.data.WalletEnvelope

private suspend fun walletResponse(api: InUCarApi, session: String): WalletEnvelope =
    api.wallet(session)
