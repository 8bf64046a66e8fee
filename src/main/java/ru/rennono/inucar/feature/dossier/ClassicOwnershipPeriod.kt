/*
 * Describes one ownership span with optional from and to strings, the owner kind and the raw JSON
 * detail objects.
 */
package ru.rennono.inucar.feature.dossier

import kotlinx.serialization.json.JsonObject

data class ClassicOwnershipPeriod(
    val from: String?,
    val to: String?,
    val owner: ClassicOwnerType,
    val details: List<JsonObject>,
)
