/*
 * Fetches one render job for an owner with a bearer token and retries once with a refreshed token
 * after a 401. The only state is a caller-supplied Mutex that serializes session refreshes across
 * calls.
 */
package ru.rennono.inucar.feature.tryon

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Request

internal class TryOnApi(
    private val accountMutex: Mutex,
) {
    /**
     * Pairs an owner with the bearer token sent on requests.
     */
    private class Session(val owner: String, val token: String)

    // Checks the identifier, gets the owner's session, fetches and decodes the render envelope,
    // and on a 401 response refreshes the session under the account lock and retries once.
    suspend fun job(owner: String, id: String): RenderJob {
        /**
         * The id is put into the URL path, so it is validated before any URL is built.
         */
        require(tryOnIdentifier.matches(id))
        val url = endpoint("renders/$id")
        val session = checkOwner(owner)
        try {
            val request = Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .header("Authorization", "Bearer ${session.token}")
                .build()
            // The check throws IllegalStateException if the decoded job's id differs from the one
            // requested.
            return tryOnJson.decodeFromString<RenderEnvelope>(execute(request, 1048576).decodeToString()).job
                .also { check(it.id == id) }
        } catch (error: TryOnHttpError) {
            // Only a 401 falls through to the refresh; every other status is rethrown.
            if (error.status != 401) throw error
        }
        /**
         * Refreshes run one at a time under the shared lock, and the rejected token is passed
         * along with the owner.
         */
        val fresh = accountMutex.withLock { refreshSession(owner, session.token) }
        val retry = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .header("Authorization", "Bearer ${fresh.token}")
            .build()
        /**
         * The retry is not wrapped in a catch, so a second 401 propagates to the caller.
         */
        return tryOnJson.decodeFromString<RenderEnvelope>(execute(retry, 1048576).decodeToString()).job
            .also { check(it.id == id) }
    }
}
