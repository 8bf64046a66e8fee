/*
 * Serializable car record whose plate and clientID may be absent, defaulting to null.
 */
package ru.rennono.inucar.data

import kotlinx.serialization.Serializable

@Serializable
data class StudioMemberCar(
    val id: String,
    val brand: String,
    val model: String,
    val plate: String? = null,
    val clientID: String? = null,
) {
    /**
     * Empty parts are dropped before joining, so brand "Lada" with model "" gives "Lada", not
     * "Lada ".
     */
    val title: String
        get() = listOf(brand, model).filter { it.isNotEmpty() }.joinToString(" ")
}
