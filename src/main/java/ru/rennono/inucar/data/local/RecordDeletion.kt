package ru.rennono.inucar.data.local

import ru.rennono.inucar.data.sync.SyncRecord

/**
 * Удаление записи вида [kind] с идентификатором [id]; [expected] — ожидаемое
 * состояние записи, если оно известно.
 */
data class RecordDeletion(
    val kind: String,
    val id: String,
    val expected: SyncRecord? = null,
)
