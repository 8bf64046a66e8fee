package ru.rennono.inucar.feature.studiowork.chat

import java.util.UUID

/**
 * Every draft gets a fresh random operation id, so two otherwise identical drafts compare unequal.
 */
data class QuoteDraft(
    val studios: List<String>,
    val vehicle: String,
    val comment: String?,
    val phone: String?,
    val details: List<ChatDetail>,
    val operation: UUID = UUID.randomUUID(),
) {
    // Reuses the previous draft (and its operation id) when only the operation differs.
    fun withOperationForRetry(previous: QuoteDraft?): QuoteDraft =
        previous?.takeIf { it == copy(operation = previous.operation) } ?: this
}
