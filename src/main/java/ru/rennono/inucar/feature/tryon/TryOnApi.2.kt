/*
 * Works out which account the current access token of the try-on service belongs to, as a Session
 * that pairs the owner with the token. Lookups run one at a time under a mutex. When the caller
 * names an expected owner, the owner that comes back must match it, or TryOnSignInRequired is
 * thrown.
 */
package ru.rennono.inucar.feature.tryon

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient

class TryOnApi(
    private val accessToken: suspend () -> String,
    private val client: OkHttpClient = defaultClient,
    private val base: HttpUrl =
        "https://tryon.example/api/ios/v1/".toHttpUrl(),
    private val refreshAfterUnauthorized: suspend (String, String) -> String =
        { _, _ -> throw TryOnSignInRequired() },
) {
    private class Session(val owner: String, val token: String)

    suspend fun accountId(expectedOwner: String? = null): String =
        session(expectedOwner).owner

    private var lastSession: Session? = null

    private val accountMutex = Mutex()

    // A rejected token is only refreshed when the caller names the owner it expects.
    private suspend fun session(expectedOwner: String? = null): Session = accountMutex.withLock {
        val token = currentToken()
        var session = try {
            identify(token)
        } catch (error: TryOnHttpError) {
            // Only a 401 with a named owner leads to a refresh; any other status, or any call
            // without an owner, rethrows the error unchanged.
            if (error.status != 401 || expectedOwner == null) throw error
            refreshSession(expectedOwner, token)
        }
        // This check also covers a session returned by refreshSession, so a token for a different
        // account is never accepted.
        if (expectedOwner != null && session.owner != expectedOwner) {
            throw TryOnSignInRequired()
        }
        session
    }

    private companion object {
        val expiredLinkStatuses = setOf(401, 403, 404, 410)
        val jsonType = "application/json".toMediaType()
        val jpegType = "image/jpeg".toMediaType()
        /**
         * Redirects and connection retries are turned off, and each call is capped at 50 seconds
         * overall.
         */
        val defaultClient = OkHttpClient.Builder()
            .callTimeout(50, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .retryOnConnectionFailure(false)
            .build()
    }

}
