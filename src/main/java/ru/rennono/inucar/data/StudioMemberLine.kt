package ru.rennono.inucar.data

import kotlinx.serialization.Serializable

/** One line of a member's order: how many, and the unit price when the server gives one. */
@Serializable
data class StudioMemberLine(
    val name: String,
    val quantity: Int,
    val priceRubles: Long? = null,
)
