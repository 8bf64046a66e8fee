/*
 * Accepts a garage report only while the wiring scope is current and the check event is None or
 * still pending.
 */
package ru.rennono.inucar.ui

import ru.rennono.inucar.ui.shell.PendingRoute
import ru.rennono.inucar.ui.wiring.WiringScope

private fun garageReportIsCurrent(
    wiringScope: WiringScope,
    checkEvent: PendingRoute,
    model: InUCarViewModel,
): Boolean = wiringScope.isCurrent() && (checkEvent is PendingRoute.None || model.pendingRoute == checkEvent)
