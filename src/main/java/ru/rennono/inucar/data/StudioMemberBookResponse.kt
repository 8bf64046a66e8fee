/*
 * Serializable pairing of a member role with the book kept as raw JSON.
 */
package ru.rennono.inucar.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
internal data class StudioMemberBookResponse(
    val role: StudioMemberRole,
    val book: JsonObject,
)
