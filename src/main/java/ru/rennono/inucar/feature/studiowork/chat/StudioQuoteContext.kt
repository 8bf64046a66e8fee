/*
 * Holds chat details, an optional job id and optional before/after byte payloads.
 */
package ru.rennono.inucar.feature.studiowork.chat

data class StudioQuoteContext(
    val details: List<ChatDetail>,
    val jobId: String? = null,
    val before: ByteArray? = null,
    val after: ByteArray? = null,
)
