/*
 * Fetches or creates a share link for a try-on render job over HTTP, authenticating with a
 * per-owner bearer token. share checks the identifiers, sends a GET, or an empty-body POST when
 * create is set, with the idempotency key, and decodes the JSON reply. On a 401 it refreshes the
 * session under a mutex shared by all calls on this instance and retries once. The reply must
 * carry a job or a link, and any link must pass validation against the base URL.
 */
package ru.rennono.inucar.feature.tryon

import java.time.Instant
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class TryOnApi internal constructor(
    shareBaseUrl: String,
    shareHosts: List<String>? = null,
    private val tokenStore: TryOnTokenStore,
    private val httpClient: OkHttpClient = defaultClient,
    private val clock: () -> Instant = Instant::now,
    private val sleeper: suspend (Long) -> Unit = { millis -> delay(millis) },
) {
    private val base = shareBaseUrl.endpointUrl()
    // Host names are lowercased into a linked set, which keeps their order and drops duplicates;
    // without shareHosts the set holds just the base URL's host.
    private val hosts = (shareHosts ?: listOf(base.host)).mapTo(linkedSetOf()) { it.lowercase() }
    private val accountMutex = Mutex()

    private class Session(val owner: String, val token: String)

    suspend fun share(
        owner: String,
        jobId: String,
        key: String,
        create: Boolean,
    ): TryOnShareResponse {
        // Both values go into the URL path or a header, so a mismatch throws
        // IllegalArgumentException before any request is sent.
        require(tryOnIdentifier.matches(jobId) && tryOnIdentifier.matches(key))
        val url = endpoint("renders/$jobId/share-link")
        val first = checkOwner(owner)
        val response = try {
            val request = Request.Builder().url(url).header("Accept", "application/json")
                .header("Authorization", "Bearer ${first.token}")
                .header("Idempotency-Key", key)
                .apply { if (create) post("".toRequestBody()) }
                .build()
            tryOnJson.decodeFromString(
                TryOnShareResponse.serializer(),
                execute(request, 1024 * 1024).decodeToString(),
            )
        } catch (rejected: TryOnHttpError) {
            // Only a 401 leads to the refresh; every other HTTP error propagates unchanged.
            if (rejected.status != 401) throw rejected
            // The token was rejected: refresh it under the account lock, then retry once.
            val refreshed = accountMutex.withLock { refreshSession(owner, first.token) }
            val retry = Request.Builder().url(url).header("Accept", "application/json")
                .header("Authorization", "Bearer ${refreshed.token}")
                .header("Idempotency-Key", key)
                .apply { if (create) post("".toRequestBody()) }
                .build()
            tryOnJson.decodeFromString(
                TryOnShareResponse.serializer(),
                execute(retry, 1024 * 1024).decodeToString(),
            )
        }
        // A reply with neither a job nor an available link throws IllegalStateException.
        check(response.job != null || response.availableLink != null)
        val availableLink = response.availableLink
        check(availableLink == null || availableLink.valid(base))
        return response
    }

    // Applies the same check that share uses on returned links.
    fun isValidShareLink(link: TryOnShareLink): Boolean = link.valid(base)
}
