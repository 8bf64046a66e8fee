/*
 * Serializable pair of an id and a file name, with no checks on either value.
 */
package ru.rennono.inucar.feature.studiowork

import kotlinx.serialization.Serializable

@Serializable
data class StudioMarkPhoto(
    val id: String,
    val fileName: String,
)
