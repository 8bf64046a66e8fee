/*
 * Fetches one sync page for a nullable since value, using a caller-supplied token.
 */
package ru.rennono.inucar.ui

import ru.rennono.inucar.data.sync.SyncPage

private class SyncPageFetch(private val viewModel: InUCarViewModel, private val since: String?) {
    suspend operator fun invoke(token: String): SyncPage = viewModel.api.syncPage(token, since)
}
