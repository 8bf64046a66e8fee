/*
 * Serializable enum naming the two studio document kinds.
 */
package ru.rennono.inucar.feature.studiowork

import kotlinx.serialization.Serializable

@Serializable
enum class StudioDocumentKind {
    naryad,
    inspection,
}
