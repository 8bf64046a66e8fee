@file:JvmName("ServiceHostKt")

package ru.rennono.inucar.feature.service

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import kotlinx.serialization.json.JsonObject
import ru.rennono.inucar.data.Vehicle
import ru.rennono.inucar.data.sync.SyncRecord
import ru.rennono.inucar.feature.europrotocol.EuroUnlockResult

/** The [ServiceHost] provided to the Service module; defaults to an unwired host. */
val LocalServiceHost: ProvidableCompositionLocal<ServiceHost> = staticCompositionLocalOf { ServiceHost() }

/**
 * Whether an unlock should be allowed, given the unlock outcome and whether the device has a
 * screen lock.
 *
 *  - [EuroUnlockResult.Unlocked] → allowed.
 *  - [EuroUnlockResult.Cancelled] → blocked.
 *  - [EuroUnlockResult.Unavailable] → allowed only when [deviceSecure] is false; `null` is blocked.
 */
fun serviceUnlockGranted(result: EuroUnlockResult, deviceSecure: Boolean?): Boolean = when (result) {
    EuroUnlockResult.Unlocked -> true
    EuroUnlockResult.Cancelled -> false
    EuroUnlockResult.Unavailable -> deviceSecure == false
}

/**
 * A null id picks the first vehicle; an empty list gives null.
 */
fun serviceReminderVehicle(vehicles: List<Vehicle>, vehicleId: String?): Vehicle? =
    if (vehicleId == null) {
        vehicles.firstOrNull()
    } else {
        vehicles.firstOrNull { sameVehicle(it.id, vehicleId) }
    }

/**
 * Compute the next car blob from the prior blob, applying the hint only while [isCurrent] holds.
 */
fun serviceHintEdit(
    previous: SyncRecord?,
    hint: ServiceVehicleHint,
    isCurrent: () -> Boolean,
): Pair<JsonObject, List<String>> {
    // Throws IllegalStateException when there is no prior record or it has no payload, so callers
    // must only edit a car that is already stored.
    val current = checkNotNull(previous)
    val payload = checkNotNull(current.payload)
    // A stale session gets the payload back unchanged, so a late hint is never written into
    // another session's car.
    val next = if (isCurrent()) applyServiceHint(payload, hint) else payload
    return next to current.blobs
}
