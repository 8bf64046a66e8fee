/*
 * Adapts the studios repository to the plain search function shape that QuoteDirectoryResults
 * takes, passing each request to repository.search and returning its flow unchanged.
 */
package ru.rennono.inucar.feature.studiowork.chat

import kotlinx.coroutines.flow.Flow
import ru.rennono.inucar.feature.studios.PublicStudio
import ru.rennono.inucar.feature.studios.StudioSearchRequest
import ru.rennono.inucar.feature.studios.StudiosLoad
import ru.rennono.inucar.feature.studios.StudiosRepository

private class StudioSearchFunction(
    private val repository: StudiosRepository,
) : (StudioSearchRequest) -> Flow<StudiosLoad<List<PublicStudio>>> {
    override fun invoke(request: StudioSearchRequest): Flow<StudiosLoad<List<PublicStudio>>> {
        return repository.search(request)
    }
}
