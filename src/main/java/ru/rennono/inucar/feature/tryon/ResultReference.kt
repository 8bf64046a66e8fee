/*
 * Identifies a result by job id; after and before must be passed but may be null, while every
 * other field defaults to null.
 */
package ru.rennono.inucar.feature.tryon

import kotlinx.serialization.json.JsonObject

data class ResultReference(
    val jobId: String,
    val after: String?,
    val before: String?,
    val look: TryOnLook? = null,
    val expiresAt: String? = null,
    val failure: RenderJob? = null,
    val kind: String? = null,
    val lookJson: JsonObject? = null,
)
