/*
 * Serializable record holding an updatedAt string, a deletion flag, a nullable JSON payload and a
 * list of blob strings.
 */
package ru.rennono.inucar.data.sync

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class PutRecord(
    val updatedAt: String,
    val deleted: Boolean,
    val payload: JsonObject?,
    val blobs: List<String>
)
