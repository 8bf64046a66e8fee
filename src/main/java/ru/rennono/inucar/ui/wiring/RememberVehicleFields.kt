package ru.rennono.inucar.ui.wiring

import android.content.Context
import ru.rennono.inucar.feature.tryon.TryOnVehicleFields

private suspend fun rememberVehicleFields(
    scope: WiringScope,
    context: Context,
    owner: String,
    fields: TryOnVehicleFields,
) {
    // A stale scope skips the write, so fields land only under the current session.
    if (!scope.isCurrent()) return
    // Best-effort: a failure to remember the fields is ignored.
    runCatching { TryOnWiring.vehicleHints(context).remember(owner, fields) }
}
