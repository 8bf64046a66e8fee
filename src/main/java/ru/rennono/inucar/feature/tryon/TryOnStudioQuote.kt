/*
 * Holds one quote request for a TryOn job sent to several studios, with optional before and after
 * image bytes.
 */
package ru.rennono.inucar.feature.tryon

import java.util.UUID

data class TryOnStudioQuote(
    val operationId: UUID,
    val jobId: UUID,
    val studioIds: List<String>,
    val vehicle: String,
    val details: List<Pair<String, String>>,
    val comment: String?,
    val phone: String?,
    val before: ByteArray? = null,
    val after: ByteArray? = null,
)
