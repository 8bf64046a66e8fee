/*
 * Fetches one page of garage items for an owner with a bearer token, retrying once after a 401
 * with a session refreshed under a mutex, then checks page size, item id uniqueness and cursor
 * progress before returning it.
 */
package ru.rennono.inucar.feature.tryon

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Caps the response body passed to execute at 1,048,576 bytes.
 */
private const val MaxJsonBodyBytes = 1024 * 1024
/**
 * Sent as the limit query parameter and checked again on the decoded page.
 */
private const val MaxGarageItemsPerPage = 20

internal class TryOnApi(
    client: OkHttpClient? = null,
) {
    private class Session(
        val owner: String,
        val token: String,
    )

    /**
     * Makes refreshSession calls from concurrent garage calls on this instance run one at a time.
     */
    private val accountMutex = Mutex()

    // Loads one page of garage items. When the server rejects the token with 401, the session
    // is refreshed under the account lock and the request is sent once more. The page is
    // checked before it is returned.
    suspend fun garage(
        owner: String,
        cursor: String?,
    ): TryOnGaragePage {
        val url = endpoint("garage").newBuilder()
            .addQueryParameter("limit", MaxGarageItemsPerPage.toString())
            .apply {
                if (cursor != null) addQueryParameter("cursor", cursor)
            }
            .build()
        val session = checkOwner(owner)
        val value = try {
            tryOnJson.decodeFromString<TryOnGaragePage>(
                execute(
                    Request.Builder()
                        .url(url)
                        .header("Accept", "application/json")
                        .header("Authorization", "Bearer ${session.token}")
                        .build(),
                    MaxJsonBodyBytes,
                ).decodeToString(),
            )
        } catch (error: TryOnHttpError) {
            if (error.status != 401) throw error
            // A second 401 from the retried request is not caught and propagates to the caller.
            val refreshed = accountMutex.withLock { refreshSession(owner, session.token) }
            tryOnJson.decodeFromString<TryOnGaragePage>(
                execute(
                    Request.Builder()
                        .url(url)
                        .header("Accept", "application/json")
                        .header("Authorization", "Bearer ${refreshed.token}")
                        .build(),
                    MaxJsonBodyBytes,
                ).decodeToString(),
            )
        }
        check(value.items.size <= MaxGarageItemsPerPage && value.items.distinctBy { it.id }.size == value.items.size)
        /**
         * A nextCursor equal to the request cursor would fetch the same page again.
         */
        check(value.nextCursor == null || value.nextCursor != cursor)
        return value
    }

}
