/*
 * Holds one saved try-on result, keeping the look as raw JSON under the "look" key and deriving a
 * typed TryOnLook from it at construction. Both identifiers are checked on creation, and
 * resultReference repackages the fields for a result view.
 */
package ru.rennono.inucar.feature.tryon

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.JsonObject

@Serializable
data class TryOnGarageItem(
    val id: String,
    val renderJobId: String,
    @SerialName("look") val lookJson: JsonObject,
    val createdAt: String,
    val expiresAt: String,
    val downloadUrl: String? = null,
    val sourceDownloadUrl: String? = null,
    val thumbnailUrl: String? = null,
    val kind: String? = null,
    val actualEngine: String? = null,
) {
    init {
        // Runs on every construction, deserialization included, so a non-matching id or
        // renderJobId throws IllegalArgumentException.
        require(tryOnIdentifier.matches(id) && tryOnIdentifier.matches(renderJobId))
    }

    /**
     * Encodes the typed look with tryOnJson. Because kind and actualEngine stay null here, look is
     * read back through exteriorLook.
     */
    constructor(
        id: String,
        renderJobId: String,
        look: TryOnLook,
        createdAt: String,
        expiresAt: String,
        downloadUrl: String? = null,
        sourceDownloadUrl: String? = null,
        thumbnailUrl: String? = null,
    ) : this(
        id = id,
        renderJobId = renderJobId,
        lookJson = tryOnJson.encodeToJsonElement(TryOnLook.serializer(), look) as JsonObject,
        createdAt = createdAt,
        expiresAt = expiresAt,
        downloadUrl = downloadUrl,
        sourceDownloadUrl = sourceDownloadUrl,
        thumbnailUrl = thumbnailUrl,
    )

    /**
     * A null engine gives false. Whitespace and case are ignored, so " Fixture " counts.
     */
    val isDemonstration: Boolean
        get() = actualEngine?.trim()?.lowercase() in setOf("staging_fixture", "staging-relay", "fixture")

    // Interior items carry no exterior look, so they get an empty one.
    @Transient
    val look: TryOnLook = if (kind == "interior") TryOnLook() else lookJson.exteriorLook()

    /**
     * Interior items send a null look but still carry lookJson.
     */
    fun resultReference(): ResultReference = ResultReference(
        jobId = renderJobId,
        after = downloadUrl,
        before = sourceDownloadUrl,
        look = if (kind == "interior") null else look,
        expiresAt = expiresAt,
        kind = kind,
        lookJson = lookJson,
    )
}
