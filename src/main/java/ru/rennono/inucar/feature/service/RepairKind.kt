/*
 * Lists the repair kinds, each with a title, a note and a promise string and its usual interval.
 * km is a mileage step and months an age step, and either is null when that axis does not apply.
 */
package ru.rennono.inucar.feature.service

import androidx.annotation.StringRes
import ru.rennono.inucar.R

/** Technical repairs tracked by kind, with their usual interval by mileage and by age. */
enum class RepairKind(
    @StringRes val title: Int,
    @StringRes val note: Int,
    @StringRes val promise: Int,
    val km: Int?,
    val months: Int?,
) {
    /**
     * Brake pads, brake discs, transmission fluid and suspension are timed by mileage only.
     */
    brakePads(R.string.service_repair_brakepads, R.string.service_repair_brakepads_note, R.string.service_repair_brakepads_promise, 35_000, null),
    brakeDiscs(R.string.service_repair_brakediscs, R.string.service_repair_brakediscs_note, R.string.service_repair_brakediscs_promise, 70_000, null),
    /**
     * Brake fluid and the battery are timed by age only.
     */
    brakeFluid(R.string.service_repair_brakefluid, R.string.service_repair_brakefluid_note, R.string.service_repair_brakefluid_promise, null, 36),
    /**
     * The timing drive has both axes: 90,000 km or 72 months.
     */
    timingDrive(R.string.service_repair_timingdrive, R.string.service_repair_timingdrive_note, R.string.service_repair_timingdrive_promise, 90_000, 72),
    transmissionFluid(R.string.service_repair_transmissionfluid, R.string.service_repair_transmissionfluid_note, R.string.service_repair_transmissionfluid_promise, 60_000, null),
    suspension(R.string.service_repair_suspension, R.string.service_repair_suspension_note, R.string.service_repair_suspension_promise, 20_000, null),
    battery(R.string.service_repair_battery, R.string.service_repair_battery_note, R.string.service_repair_battery_promise, null, 48),
    /**
     * other has no interval at all.
     */
    other(R.string.service_repair_other, R.string.service_repair_other_note, R.string.service_repair_other_promise, null, null),
}
