/*
 * Holds a deletion status as one string that kotlinx.serialization can encode and decode.
 */
package ru.rennono.inucar.feature.account

import kotlinx.serialization.Serializable

@Serializable
internal data class DeletionStatus(val status: String)
