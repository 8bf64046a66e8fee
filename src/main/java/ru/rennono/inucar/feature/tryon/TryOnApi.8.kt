/*
 * Fetches the owner's render jobs from the backend as JSON, authorizing with the bearer token of
 * the session that checkOwner returns. The decoded list is reduced to jobs still queued or
 * running.
 */
package ru.rennono.inucar.feature.tryon

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient
import okhttp3.Request
import ru.rennono.inucar.BuildConfig

internal class TryOnApi(
    private val client: OkHttpClient = VehiclePhotoApi.newClient(),
    private val baseUrl: String = BuildConfig.BACKEND_BASE_URL,
    private val sessionCache: ApiSessionCache,
) {
    /**
     * Held per instance, so concurrent calls that hit a 401 refresh one at a time instead of in
     * parallel.
     */
    private val accountMutex = Mutex()
    suspend fun activeJobs(owner: String): List<RenderJob> {
        val url = endpoint("renders")
        val session = checkOwner(owner)
        val payload = try {
            val request = Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .header("Authorization", "Bearer ${session.token}")
                .build()
            execute(request, 1_048_576)
        } catch (failure: TryOnHttpError) {
            // A rejected token is refreshed once under the account lock, then the request is retried.
            if (failure.status != 401) throw failure
            val refreshed = accountMutex.withLock { refreshSession(owner, session.token) }
            val request = Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .header("Authorization", "Bearer ${refreshed.token}")
                .build()
            // Any failure on this retry, including a second 401, propagates to the caller
            // uncaught.
            execute(request, 1_048_576)
        }
        return tryOnJson.decodeFromString(
            RenderListEnvelope.serializer(),
            payload.decodeToString(),
        ).items
            .asSequence()
            .filter { it.status == JobStatus.Queued || it.status == JobStatus.Running }
            .distinctBy { it.id }
            .toList()
    }

    private class Session(val owner: String, val token: String)

}
