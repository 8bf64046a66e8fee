/*
 * Adapts one account's session to the sync transport: page, put, upload and download each forward
 * their arguments to the matching call on the view model's api. The handle is fixed at
 * construction, so every call runs against that same account.
 */
package ru.rennono.inucar.ui

import ru.rennono.inucar.data.SessionHandle
import ru.rennono.inucar.data.sync.PutResult
import ru.rennono.inucar.data.sync.SyncPage
import ru.rennono.inucar.data.sync.SyncRecord
import ru.rennono.inucar.data.sync.SyncTransport
import ru.rennono.inucar.ui.wiring.AccountWiring

/**
 * [ru.rennono.inucar.data.sync.SyncTransport] over the API for an account.
 * Every call resolves the session id through [AccountWiring.withSession].
 */
internal class InUCarViewModelSyncTransport(
    private val handle: SessionHandle,
    private val viewModel: InUCarViewModel,
) : SyncTransport {
    /**
     * Read once from the handle at construction.
     */
    override val accountId: String = handle.accountId

    /**
     * The since cursor is passed to syncPage unchanged.
     */
    override suspend fun page(since: String): SyncPage =
        AccountWiring.withSession(handle) { sessionId -> viewModel.api.syncPage(sessionId, since) }

    override suspend fun put(record: SyncRecord): PutResult =
        AccountWiring.withSession(handle) { sessionId -> viewModel.api.putRecord(sessionId, record) }

    /**
     * The return type is inferred from what withSession yields for putBlob.
     */
    override suspend fun upload(sha: String, data: ByteArray) =
        AccountWiring.withSession(handle) { sessionId -> viewModel.api.putBlob(sessionId, sha, data) }

    /**
     * A null blob from getBlob is returned as is.
     */
    override suspend fun download(sha: String): ByteArray? =
        AccountWiring.withSession(handle) { sessionId -> viewModel.api.getBlob(sessionId, sha) }
}
