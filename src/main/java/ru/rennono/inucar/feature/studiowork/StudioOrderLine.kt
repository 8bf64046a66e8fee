/*
 * Serializable order line whose total follows from quantity and unit price.
 */
package ru.rennono.inucar.feature.studiowork

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class StudioOrderLine(
    val id: String,
    val serviceID: String? = null,
    val name: String,
    val quantity: Int,
    val priceRubles: Long,
    val performers: List<JsonObject> = emptyList()
) {
    /**
     * Has no backing field, so it is not serialized; a quantity of 3 at 1500 rubles gives 4500.
     */
    val amount: Long get() = quantity * priceRubles
}
