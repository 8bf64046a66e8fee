/*
 * Holds a listing's parsed fields, keeping leftover JSON objects in rest.
 */
package ru.rennono.inucar.feature.dossier

import java.time.LocalDate

import kotlinx.serialization.json.JsonObject

data class ClassicListing(
    val date: LocalDate?,
    val price: Int?,
    val mileage: Int?,
    val region: String?,
    val rest: List<JsonObject>,
) {
    /**
     * Region and rest alone never make a listing recognized.
     */
    val recognized: Boolean get() = date != null || price != null || mileage != null
}
