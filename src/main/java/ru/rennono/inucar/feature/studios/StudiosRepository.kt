/*
 * Serves studio search results and single-studio details as flows that first show a stored
 * snapshot and then fetched data. Both public methods go through load, which reads the snapshot
 * for a key, emits it if present, then calls fetch. A fetched value is emitted and saved with a
 * timestamp, while a null result removes the snapshot. Fetch failures become Failed states only
 * when no snapshot was emitted. search re-emits load's states with the list cut to 100 studios.
 */
package ru.rennono.inucar.feature.studios

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer

class StudiosRepository(
    private val api: StudiosApi,
    private val snapshots: StudiosSnapshotStore,
    private val now: () -> Long = System::currentTimeMillis,
) {
    fun search(request: StudioSearchRequest): Flow<StudiosLoad<List<PublicStudio>>> = flow {
        val key = api.searchKey(request)
        // The first 100 results are kept before caching, so a search snapshot holds at most 100
        // studios.
        load(key, ListSerializer(PublicStudio.serializer())) { api.search(request).take(100) }
            .collect { state ->
                when (state) {
                    is StudiosLoad.Ready -> emit(
                        StudiosLoad.Ready(
                            value = requireNotNull(state.value),
                            receivedAt = state.receivedAt,
                        ),
                    )

                    is StudiosLoad.Failed -> emit(state)
                    StudiosLoad.Loading -> emit(StudiosLoad.Loading)
                }
            }
    }

    fun detail(id: String): Flow<StudiosLoad<PublicStudio>> =
        load(api.detailKey(id), PublicStudio.serializer()) { api.studio(id) }

    private fun <T> load(
        key: String,
        serializer: KSerializer<T>,
        fetch: suspend () -> T?,
    ): Flow<StudiosLoad<T>> = flow {
        // Snapshot reads, saves and removals all run on Dispatchers.IO rather than the collector's
        // dispatcher.
        val cached = withContext(Dispatchers.IO) { snapshots.read(key, serializer) }
        if (cached != null) {
            emit(StudiosLoad.Ready(cached.value, cached.receivedAt))
        }

        // Fetch errors are only reported when no cached snapshot was shown.
        val freshValue = try {
            fetch()
        } catch (failure: StudiosHttpException) {
            if (cached == null) {
                val error = when (failure.status) {
                    // For example, status 503 falls in 500..599 and becomes Unavailable, 429
                    // becomes RateLimited, and 400 becomes InvalidResponse.
                    404, in 500..599 -> StudiosReadError.Unavailable
                    429 -> StudiosReadError.RateLimited
                    else -> StudiosReadError.InvalidResponse
                }
                emit(StudiosLoad.Failed(error))
            }
            // Returning ends the flow without saving or removing, so the earlier snapshot stays
            // stored.
            return@flow
        } catch (failure: IOException) {
            if (cached == null) {
                emit(StudiosLoad.Failed(StudiosReadError.Offline))
            }
            return@flow
        } catch (failure: SerializationException) {
            if (cached == null) {
                emit(StudiosLoad.Failed(StudiosReadError.InvalidResponse))
            }
            return@flow
        }

        if (freshValue == null) {
            // Removing the snapshot means the next load for this key emits no cached value first.
            withContext(Dispatchers.IO) { snapshots.remove(key) }
            emit(StudiosLoad.Ready(value = null))
            return@flow
        }

        // receivedAt comes from now(), taken after the fetch completes.
        val freshSnapshot = StudioSnapshot<T>(now(), freshValue)
        emit(StudiosLoad.Ready(freshSnapshot.value, freshSnapshot.receivedAt))
        // The fresh value reaches collectors before the save runs.
        withContext(Dispatchers.IO) { snapshots.save(key, serializer, freshSnapshot) }
    }
}
