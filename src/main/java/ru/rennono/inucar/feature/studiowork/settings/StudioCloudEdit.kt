package ru.rennono.inucar.feature.studiowork.settings

import kotlinx.serialization.json.JsonObject
import ru.rennono.inucar.data.sync.SyncRecord

/**
 * One planned change of a studio sync record: the record seen when planning ([expected], null
 * for a new one), the new payload (null deletes) and the attachment digests it owns.
 */
data class StudioCloudEdit(
    val kind: String,
    val id: String,
    val expected: SyncRecord?,
    val payload: JsonObject?,
    val blobs: List<String>,
)
