/*
 * Serializable version marker: a timestamp, a deletion flag and an optional hash that defaults to
 * null.
 */
package ru.rennono.inucar.data.sync

import kotlinx.serialization.Serializable

@Serializable
data class MergeVersion(
    val time: Long,
    val deleted: Boolean,
    val hash: String? = null
)
