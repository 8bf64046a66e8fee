/*
 * Pairs a JSON section with an optional market snapshot object.
 */
package ru.rennono.inucar.feature.dossier

import kotlinx.serialization.json.JsonObject

data class ClassicLocalAnswer(
    val section: JsonObject,
    val marketSnapshot: JsonObject?,
)
