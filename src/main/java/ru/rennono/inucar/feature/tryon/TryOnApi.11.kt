package ru.rennono.inucar.feature.tryon

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Request

class TryOnApi {
    private val accountMutex = Mutex()

    private class Session(
        val owner: String,
        val token: String,
    )

    // Checks the id, runs the delete with the current session, and refreshes the session once under
    // the account mutex when the server rejects the token.
    suspend fun deleteGarageItem(owner: String, id: String) {
        // The id goes straight into the URL path, so it is checked before any request is built.
        require(tryOnIdentifier.matches(id))
        val session = checkOwner(owner)
        try {
            val request = Request.Builder()
                .url(endpoint("garage/$id"))
                .header("Authorization", "Bearer ${session.token}")
                .delete()
                .build()
            execute(request, 1024)
            return
        } catch (error: TryOnHttpError) {
            // Удалить уже отсутствующий на сервере garage item считаем успешным idempotent результатом.
            if (error.status == 404 && error.code == "garage_item_not_found") return
            if (error.status != 401) throw error
        }
        val refreshed = accountMutex.withLock {
            // The rejected token is passed along, and the mutex keeps refreshes for this account
            // from running at the same time.
            refreshSession(owner, session.token)
        }
        val request = Request.Builder()
            .url(endpoint("garage/$id"))
            .header("Authorization", "Bearer ${refreshed.token}")
            .delete()
            .build()
        try {
            execute(request, 1024)
        } catch (error: TryOnHttpError) {
            // Not-found still counts as success here; a second 401 or any other error propagates
            // without another refresh.
            if (!(error.status == 404 && error.code == "garage_item_not_found")) throw error
        }
    }
}
