/*
 * A serializable key-value text pair, held in the facts list of CheckItem.
 */
package ru.rennono.inucar.feature.dossier

import kotlinx.serialization.Serializable

@Serializable
data class CheckFact(
    val key: String,
    val value: String,
)
