/*
 * Downloads try-on result images over HTTPS for a signed-in account, with a call to checkOwner
 * before and after each download. media first tries the link the caller passes in. If that link
 * fails with an expired-link status, media looks up the job again and downloads the URL for the
 * requested kind, and thumbnails get one more try with the job's download URL. The account id for
 * a token is kept in lastSession, and refreshSession accepts a replacement token only if it
 * resolves to the expected owner.
 */
package ru.rennono.inucar.feature.tryon

import kotlinx.serialization.decodeFromString
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request

class TryOnApi(
    private val accessToken: suspend () -> String?,
    private val refreshAfterUnauthorized: suspend (expectedOwner: String, rejectedToken: String) -> String?,
) {
    /**
     * Holds the account found for the most recent token, and is cleared when no token is
     * available, so identify has to query the account endpoint again.
     */
    private var lastSession: Session? = null

    suspend fun media(
        owner: String,
        jobId: String,
        kind: ResultMedia,
        initialUrl: String?,
    ): ByteArray? {
        checkOwner(owner)
        if (initialUrl != null) {
            try {
                val bytes = download(initialUrl)
                checkOwner(owner)
                return bytes
            } catch (caught: TryOnHttpError) {
                // An expired link falls through to a fresh lookup of the job.
                if (caught.status !in expiredLinkStatuses) throw caught
            }
        }
        val current = job(owner, jobId)
        val url = kind.url(current) ?: return null
        val bytes = try {
            download(url)
        } catch (caught: TryOnHttpError) {
            val backup = current.downloadUrl
            // The backup link is used only for thumbnails, only when it differs from the failed
            // URL, and only on an expired-link status; any other case rethrows the original error.
            if (kind != ResultMedia.Thumbnail || backup == null || backup == url ||
                caught.status !in expiredLinkStatuses
            ) {
                throw caught
            }
            download(backup)
        }
        checkOwner(owner)
        return bytes
    }

    private suspend fun download(value: String): ByteArray {
        val url = value.toHttpUrlOrNull()
        // Rejects non-HTTPS links and links that carry user info before any request is sent;
        // require throws IllegalArgumentException.
        require(url != null && url.isHttps && url.username.isEmpty() && url.password.isEmpty())
        val request = Request.Builder()
            .url(url)
            .header("Accept", "image/*")
            .build()
        return execute(request, limit = 24 * 1024 * 1024)
    }

    private class Session(val owner: String, val token: String)

    private suspend fun checkOwner(owner: String): Session = session(owner)

    private suspend fun currentToken(): String =
        accessToken()?.takeIf { it.isNotBlank() } ?: run {
            lastSession = null
            throw TryOnSignInRequired()
        }

    private suspend fun identify(token: String): Session {
        // Returns the cached session without a network call when the token has not changed.
        lastSession?.takeIf { it.token == token }?.let { return it }
        val request = Request.Builder()
            .url(endpoint("account"))
            .header("Accept", "application/json")
            .header("Authorization", "Bearer $token")
            .build()
        val account = tryOnJson.decodeFromString<AccountEnvelope>(
            execute(request, limit = 1024 * 1024).decodeToString(),
        ).account
        return Session(account.id, token).also { lastSession = it }
    }

    private suspend fun refreshSession(owner: String, rejectedToken: String): Session {
        val current = currentToken()
        val next = if (current == rejectedToken) {
            refreshAfterUnauthorized(owner, rejectedToken)
        } else {
            current
        }
        val refreshed = next
        // A null, blank or unchanged token means the refresh gave nothing usable, so the user has
        // to sign in again.
        if (refreshed.isNullOrBlank() || refreshed == rejectedToken) {
            throw TryOnSignInRequired()
        }
        return identify(refreshed).takeIf { it.owner == owner } ?: throw TryOnSignInRequired()
    }

    companion object {
        private val expiredLinkStatuses: Set<Int>
    }
}
