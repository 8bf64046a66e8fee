/*
 * Holds a background try-on session's lifetime job, completion callback and API client. When token
 * refresh yields null, the client's refresh throws IOException while the lifetime is active, and
 * returns null once it has ended.
 */
package ru.rennono.inucar.feature.tryon

import java.io.IOException
import kotlinx.coroutines.Job

class TryOnBackgroundSession(
    val lifetime: Job,
    accessToken: suspend () -> String?,
    refreshAfterUnauthorized: suspend (String, String) -> String?,
    val notify: (TryOnCompletion) -> Unit = {},
    val api: TryOnApi = TryOnApi(
        accessToken = accessToken,
        refreshAfterUnauthorized = { stale, attempt ->
            refreshAfterUnauthorized(stale, attempt)
                ?: if (lifetime.isActive) {
                    throw IOException("Session refresh temporarily unavailable")
                } else null
        },
    ),
)
