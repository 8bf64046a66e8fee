package ru.rennono.inucar.ui.wiring

import ru.rennono.inucar.feature.tryon.TryOnOperationStore
import ru.rennono.inucar.feature.tryon.TryOnQuoteFrames
import ru.rennono.inucar.feature.tryon.TryOnResultCache
import ru.rennono.inucar.feature.tryon.TryOnStudioQuote
import ru.rennono.inucar.feature.tryon.loadTryOnQuoteFrames

/**
 * Pairs the loaded frames with whether this job is known locally.
 */
internal suspend fun loadQuoteFramesAndMatch(
    quote: TryOnStudioQuote,
    owner: String,
    jobId: String,
    results: TryOnResultCache,
    operations: TryOnOperationStore,
): Pair<TryOnQuoteFrames, Boolean> {
    // The quote's own frames are the fallback, so a found frame may come from the quote itself.
    val frames = loadTryOnQuoteFrames(
        owner = owner,
        jobId = jobId,
        cache = results,
        operations = operations,
        loaded = TryOnQuoteFrames(quote.before, quote.after),
    )
    // Matched when any frame was found, or when the job is known locally
    // as the latest operation or as a cached result.
    val matched = frames.before != null || frames.after != null ||
        operations.latest(owner)?.jobId == jobId ||
        results.list(owner).any { it.renderJobId == jobId }
    return frames to matched
}
