/*
 * Waits until the tab can be left, then dispatches the pending route if it is still current.
 */
package ru.rennono.inucar.ui

import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.ui.shell.PendingRoute

internal class DispatchRouteTask(
    private val bound: PendingRoute, private val model: InUCarViewModel, private val local: LocalRecords
) {
    suspend fun run(scope: CoroutineScope) {
        // Suspends until canLeaveTab() returns true, re-evaluated on each snapshot state change.
        snapshotFlow { model.canLeaveTab() }.first(LeaveTabCheck::invoke)

        if (!bound.isActive(model.generation)) return

        // Identity check: dispatch is skipped if the wiring scope now holds a different
        // LocalRecords instance.
        if (model.wiringScope().records !== local) return
        model.dispatchRoute(bound, local)
    }
}
