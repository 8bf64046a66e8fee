/*
 * Holds a book as JSON, its files as bytes keyed by string, and an optional revision.
 */
package ru.rennono.inucar.feature.studiowork.settings

import kotlinx.serialization.json.JsonObject

import ru.rennono.inucar.feature.studiowork.StudioBookRevision

data class StudioRestoreBundle(
    val book: JsonObject,
    val files: Map<String, ByteArray>,
    val revision: StudioBookRevision? = null,
)
