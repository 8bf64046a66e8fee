/*
 * Turns a try-on studio quote into a chat request, and reads a chat snapshot's receipts and queue
 * to give a delivery status.
 */
package ru.rennono.inucar.feature.studiowork.chat

import java.util.UUID
import ru.rennono.inucar.feature.tryon.TryOnQuoteDelivery
import ru.rennono.inucar.feature.tryon.TryOnStudioQuote

fun TryOnStudioQuote.toChatRequest(): ChatNewRequest = ChatNewRequest(
    studioIds = studioIds,
    vehicle = vehicle,
    details = details.map { ChatDetail(it.first, it.second) },
    comment = comment?.trim()?.ifEmpty { null },
    phone = phone?.trim(),
    jobId = jobId.toString(),
    operationId = operationId.toString(),
)

/**
 * Receipts decide first, and receipt entries that are not UUIDs are dropped. For example, receipts
 * ["x", a valid UUID] give Delivered with that one UUID. Otherwise a non-failed queue entry with
 * this id gives Queued. A null snapshot, or only failed entries, gives Rejected.
 */
fun ChatSnapshot?.quoteDelivery(id: String): TryOnQuoteDelivery {
    val delivered = this?.receipts?.get(id)
        ?.mapNotNull { runCatching { UUID.fromString(it) }.getOrNull() }
        .orEmpty()
    if (delivered.isNotEmpty()) return TryOnQuoteDelivery.Delivered(delivered)
    if (this?.queue?.any { it.id == id && !it.failed } == true) {
        return TryOnQuoteDelivery.Queued
    }
    return TryOnQuoteDelivery.Rejected
}
