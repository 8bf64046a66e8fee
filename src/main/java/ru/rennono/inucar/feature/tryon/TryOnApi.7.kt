package ru.rennono.inucar.feature.tryon

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Request

class TryOnApi {

    private class Session(val owner: String, val token: String)

    /** Looks up the render job stored under [key]; returns null when the server knows no such render. */
    suspend fun jobByKey(owner: String, key: String): RenderJob? {
        require(tryOnIdentifier.matches(key))

        return try {
            val url = endpoint("renders/by-key")
            val envelope = authenticated(owner) { token ->
                val request = Request.Builder().url(url)
                    .header("Accept", "application/json")
                    .header("Authorization", "Bearer $token")
                    .header("Idempotency-Key", key).build()
                tryOnJson.decodeFromString(
                    RenderEnvelope.serializer(),
                    execute(request, limit = 1_048_576).decodeToString(),
                )
            }
            envelope.job
        } catch (error: TryOnHttpError) {
            // Only a 404 carrying the render_not_found code means the render is absent; any other
            // 404 is rethrown.
            if (error.status == 404 && error.code == "render_not_found") null else throw error
        }
    }

    private val accountMutex = Mutex()

    /**
     * Runs [operation] with the owner's token; after a 401 the session is refreshed under
     * [accountMutex] and the operation is retried once with the new token.
     */
    private suspend inline fun <T> authenticated(
        owner: String,
        operation: (String) -> T,
    ): T {
        val session = checkOwner(owner)
        return try {
            operation(session.token)
        } catch (error: TryOnHttpError) {
            if (error.status != 401) throw error
            // The mutex keeps concurrent 401s from refreshing the session at the same time.
            val refreshed = accountMutex.withLock { refreshSession(owner, session.token) }
            // The retry runs once: a second 401, or any error from the refresh, reaches the
            // caller.
            operation(refreshed.token)
        }
    }
}
