/*
 * Serializable car record whose derived display strings are built only from its non-blank brand,
 * model and plate.
 */
package ru.rennono.inucar.feature.studiowork.team

import kotlinx.serialization.Serializable

@Serializable
data class MemberCar(
    val id: String,
    val brand: String,
    val model: String,
    val clientID: String? = null,
    val plate: String? = null,
) {
    val title: String
        get() = listOf(brand, model).filter { it.isNotBlank() }.joinToString(" ")

    /**
     * Blank parts are dropped, so brand "Lada", model "" and plate "A1" give title "Lada" and
     * summary "Lada · A1".
     */
    val summary: String
        get() = listOfNotNull(
            title.takeIf { it.isNotBlank() },
            plate?.takeIf { it.isNotBlank() },
        ).joinToString(" · ")
}
