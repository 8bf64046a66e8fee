/*
 * Serializable holder whose optional meta decodes to null when absent.
 */
package ru.rennono.inucar.feature.handbook

import kotlinx.serialization.Serializable

@Serializable
internal data class ReferenceVersion(
    val meta: ReferenceMeta? = null,
)
