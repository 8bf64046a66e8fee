/*
 * Serializable pair of optional strings plus a joined flag, all with defaults.
 */
package ru.rennono.inucar.feature.europrotocol

import kotlinx.serialization.Serializable

@Serializable
data class EuroParts(
    val a: String? = null,
    val b: String? = null,
    val joined: Boolean = false,
)
