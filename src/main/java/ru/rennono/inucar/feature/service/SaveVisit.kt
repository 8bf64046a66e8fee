/*
 * Turns the visit form into JSON fields and passes them to books.save for visitList. The record is
 * treated as existing only when a visit is given, and updateOdometer is set. Works are ordered
 * with the known ones first, in serviceWorks order, followed by custom ones. For example, works
 * {"custom", "oil"} with serviceWorks [oil, filter] gives ["oil", "custom"].
 */
package ru.rennono.inucar.feature.service

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Сохранить визит. */
internal suspend fun saveVisit(
    books: ServiceBooks,
    id: String,
    visit: ServiceVisit?,
    vehicleId: String?,
    km: Int?,
    works: Set<String>,
    dateState: MutableState<String>,
    costState: MutableState<String>,
    noteState: MutableState<String>,
    placeState: MutableState<String>,
) = books.save(
    visitList,
    id,
    existing = visit != null,
    fields = buildJsonObject {
        // A null vehicleId is written as JSON null.
        put("vehicleID", vehicleId)
        // The date text goes in as typed, without parsing.
        put("performedAt", dateState.value)
        // A null km becomes JSON null.
        put("mileageKm", km) // опционально
        // Cost text that is not a plain integer, such as "1 500", is stored as null.
        put("costRubles", costState.value.toIntOrNull()) // опционально
        // The note text is passed through cleaned with the argument 200 before it is stored.
        put("note", noteState.value.cleaned(200)) // опционально
        // The place text goes through the same cleaned call, with the argument 60.
        put("place", placeState.value.cleaned(60)) // опционально
        // Известные работы — в порядке serviceWorks, свои — после них.
        put("works", JsonArray(serviceWorks.filter { it in works }.plus(works.filterNot { it in serviceWorks }).map { JsonPrimitive(it) }))
    },
    updateOdometer = true,
)
