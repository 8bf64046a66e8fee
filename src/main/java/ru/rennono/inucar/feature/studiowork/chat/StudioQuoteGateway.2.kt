/*
 * Turns a quote request into a stream of delivery states. It checks the owner, session and
 * request, then opens the chat store and screens the studios and vehicle. It can attach prepared
 * photos, then enqueues the request, emits its first state, flushes, and waits on store snapshots
 * until the state leaves the queue. isCurrent is rechecked between steps, so a stale session stops
 * early.
 */
package ru.rennono.inucar.feature.studiowork.chat

import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import ru.rennono.inucar.feature.tryon.TryOnQuoteDelivery
import ru.rennono.inucar.feature.tryon.TryOnStudioQuote
import ru.rennono.inucar.feature.tryon.TryOnStudioQuoteGateway

class StudioQuoteGateway(
    private val owner: String,
    private val store: StudioChatStore,
    private val isCurrent: () -> Boolean,
    private val blocked: suspend () -> Set<String>,
    private val hasVehicle: suspend (String) -> Boolean,
    private val photos: suspend (TryOnStudioQuote) -> StudioQuotePhotos? = { StudioQuotePhotos() },
) {
    fun bridge(openMessages: (UUID) -> Unit) = TryOnStudioQuoteGateway(
        submit = ::submit,
        openMessages = openMessages,
    )

    private fun submit(accountId: String, request: TryOnStudioQuote): Flow<TryOnQuoteDelivery> =
        submit(accountId = accountId, request = request.toChatRequest()) { photos(request) }

    // The flow is cold: every collection repeats all checks and store calls.
    internal fun submit(accountId: String, request: ChatNewRequest, preparePhotos: (suspend () -> StudioQuotePhotos?)? = null): Flow<TryOnQuoteDelivery> = flow {
        var outgoing = ChatOutgoing(request)
        if (accountId != owner || !isCurrent() || !outgoing.valid(StudioChatSide.Client)) {
            emit(TryOnQuoteDelivery.Rejected)
            return@flow
        }
        val snapshot = try {
            store.open()
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
            emit(TryOnQuoteDelivery.Rejected)
            return@flow
        }
        // A known id, in receipts or in the queue, is treated as a resend. Screening and photo
        // preparation are skipped, and store.enqueue decides the outcome.
        val alreadyQueued = snapshot.receipts.containsKey(outgoing.id) || snapshot.queue.any { it.id == outgoing.id }
        if (!alreadyQueued) {
            // blocked() is called again for each studio id until one matches.
            if (request.studioIds.any { studioId -> blocked().contains(studioId) }) {
                emit(TryOnQuoteDelivery.Rejected)
                return@flow
            }
            if (!hasVehicle(request.vehicle)) {
                emit(TryOnQuoteDelivery.Rejected)
                return@flow
            }
        }
        if (preparePhotos != null && isCurrent()) {
            // A resend gets empty photos instead of preparing them again.
            val prepared = if (alreadyQueued) StudioQuotePhotos() else preparePhotos()
            if (prepared == null) {
                emit(TryOnQuoteDelivery.Rejected)
                return@flow
            }
            outgoing = outgoing.copy(
                request = request.copy(before = prepared.before, after = prepared.after),
                // Отпечаток считается по исходной заявке, без подготовленных фото.
                quoteBodyHash = request.fingerprint(),
            )
        }
        if (!isCurrent()) {
            emit(TryOnQuoteDelivery.Rejected)
            return@flow
        }
        if (!store.enqueue(outgoing)) {
            emit(TryOnQuoteDelivery.Rejected)
            return@flow
        }
        // Once enqueued, losing currency ends the flow without emitting anything.
        if (!isCurrent()) return@flow
        val delivery = store.snapshot.value.quoteDelivery(outgoing.id)
        emit(delivery)
        // Only a queued request flushes and waits, because any other state is final.
        if (delivery != TryOnQuoteDelivery.Queued) return@flow
        store.flush()
        val result = store.snapshot
            .map { state -> state.quoteDelivery(outgoing.id) }
            // Ждём итог, отличный от очереди, либо потерю актуальности.
            .first { delivery -> delivery != TryOnQuoteDelivery.Queued || !isCurrent() }
        // If the wait ended only because currency was lost, no result is emitted.
        if (isCurrent()) emit(result)
    }
}
