/*
 * Serializable record with one deleteAfter string, visible only inside its module.
 */
package ru.rennono.inucar.data

import kotlinx.serialization.Serializable

@Serializable
internal data class StudioArchive(
    val deleteAfter: String,
)
