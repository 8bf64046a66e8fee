package ru.rennono.inucar.ui.wiring

import java.io.ByteArrayInputStream
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.rennono.inucar.data.SessionHandle
import ru.rennono.inucar.feature.studiowork.chat.StudioQuotePhotos
import ru.rennono.inucar.feature.studiowork.chat.prepareChatPhoto
import ru.rennono.inucar.feature.tryon.JobStatus
import ru.rennono.inucar.feature.tryon.TryOnOperationStore
import ru.rennono.inucar.feature.tryon.TryOnResultCache
import ru.rennono.inucar.feature.tryon.TryOnStudioQuote

/**
 * Loads a quote's previews for its chat card, or null.
 * Returns null when the scope is no longer current, or when the frames
 * are not known to belong to this job and the server does not report
 * the job as Ready.
 */
internal suspend fun loadQuotePhotos(
    scope: WiringScope,
    handle: SessionHandle,
    owner: String,
    results: TryOnResultCache,
    operations: TryOnOperationStore,
    quote: TryOnStudioQuote,
): StudioQuotePhotos? {
    // Nothing is loaded once the scope is stale.
    if (!scope.isCurrent()) return null
    val jobId = quote.jobId.toString()
    val (frames, matched) = withContext(Dispatchers.IO) {
        loadQuoteFramesAndMatch(quote, owner, jobId, results, operations)
    }
    // Loading suspended, so the scope is checked again before the network call.
    if (!scope.isCurrent()) return null
    if (!matched) {
        val ready = try {
            AccountWiring.withSession(handle) { tryOnReadyStatus(it, jobId) } == JobStatus.Ready
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            false
        }
        if (!ready || !scope.isCurrent()) return null
    }
    // A missing frame stays null without failing the whole card.
    return StudioQuotePhotos(
        before = frames.before?.let { bytes -> prepareChatPhoto { ByteArrayInputStream(bytes) } },
        after = frames.after?.let { bytes -> prepareChatPhoto { ByteArrayInputStream(bytes) } },
    )
}
