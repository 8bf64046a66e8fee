/*
 * Serializable holder for a single Long version number, visible only within its module.
 */
package ru.rennono.inucar.feature.handbook

import kotlinx.serialization.Serializable

@Serializable
internal data class BundledReferenceVersion(
    val version: Long,
)
