/*
 * Wraps repository.readMedia as a suspend function value, so it can be passed wherever
 * attachment-to-bytes lookup is expected.
 */
package ru.rennono.inucar.feature.papers.export

import ru.rennono.inucar.feature.papers.documents.PaperAttachment
import ru.rennono.inucar.feature.papers.stories.StoriesRepository

class StoriesArchiveMediaReader(
    private val repository: StoriesRepository,
) : suspend (PaperAttachment) -> ByteArray? {

    override suspend fun invoke(attachment: PaperAttachment): ByteArray? =
        repository.readMedia(attachment)
}
