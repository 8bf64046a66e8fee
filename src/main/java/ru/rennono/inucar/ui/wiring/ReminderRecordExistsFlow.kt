/*
 * Builds a Boolean flow over an untyped upstream flow: every collect call collects the upstream
 * again through a new ReminderRecordExistsCollector, so one Boolean arrives per upstream value, in
 * the same order.
 */
package ru.rennono.inucar.ui.wiring

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import ru.rennono.inucar.feature.notifications.ReminderKind

/**
 * Flow признака существования записи напоминания, построенный поверх
 * исходного потока списков записей.
 */
internal class ReminderRecordExistsFlow(
    private val upstream: Flow<Any?>,
    private val kind: ReminderKind,
    private val vehicleId: String,
    private val recordId: String,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(ReminderRecordExistsCollector(collector, kind, vehicleId, recordId))
    }
}
