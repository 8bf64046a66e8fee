package ru.rennono.inucar.data.local

import kotlinx.serialization.json.JsonObject
import ru.rennono.inucar.data.sync.SyncRecord

/**
 * Смысловое изменение записи вида [kind] с идентификатором [id]: [transform] строит
 * новый payload из текущей записи.
 */
data class RecordEdit(
    val kind: String,
    val id: String,
    val transform: (SyncRecord?) -> Pair<JsonObject, List<String>>,
)
