/*
 * Maps each upstream value to one Boolean: the value is checked by serviceReminderRecordExists
 * against the kind, vehicle id and record id given at construction, and the result goes to the
 * wrapped collector.
 */
package ru.rennono.inucar.ui.wiring

import kotlinx.coroutines.flow.FlowCollector
import ru.rennono.inucar.data.sync.SyncRecord
import ru.rennono.inucar.feature.notifications.ReminderKind
import ru.rennono.inucar.feature.notifications.serviceReminderRecordExists

/**
 * Превращает каждый полученный список записей в признак того, что запись
 * напоминания ещё существует.
 */
internal class ReminderRecordExistsCollector(
    private val collector: FlowCollector<Boolean>,
    private val kind: ReminderKind,
    private val vehicleId: String,
    private val recordId: String,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // A value that is not a List fails the cast here with ClassCastException.
        collector.emit(
            @Suppress("UNCHECKED_CAST")
            serviceReminderRecordExists(value as List<SyncRecord>, kind, vehicleId, recordId)
        )
    }
}
