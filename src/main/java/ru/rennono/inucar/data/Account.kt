package ru.rennono.inucar.data

import kotlinx.serialization.Serializable

/**
 * The authenticated account: its id and an optional `displayName`.
 */
@Serializable
data class Account(
    val id: String,
    val displayName: String? = null,
)
