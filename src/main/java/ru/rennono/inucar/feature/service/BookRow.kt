/*
 * Pairs a sync record with its JSON item.
 */
package ru.rennono.inucar.feature.service

import kotlinx.serialization.json.JsonObject
import ru.rennono.inucar.data.sync.SyncRecord

data class BookRow(val record: SyncRecord, val item: JsonObject) {
    val id: String get() = record.id
    /**
     * Read again from item on each access, and may be null.
     */
    val vehicleId: String? get() = item.text("vehicleID")

}
