/*
 * Serializable record of a paint reference source with its name, URL and note.
 */
package ru.rennono.inucar.feature.handbook

import kotlinx.serialization.Serializable

@Serializable
data class PaintSource(
    val name: String,
    val url: String,
    val note: String,
)
