/*
 * Serializable error body; attempts left and remaining rubles are null when absent.
 */
package ru.rennono.inucar.data

import kotlinx.serialization.Serializable

@Serializable
data class ErrorResponse(
    val error: String,
    val attemptsLeft: Int? = null,
    val remainingRubles: Long? = null,
)
