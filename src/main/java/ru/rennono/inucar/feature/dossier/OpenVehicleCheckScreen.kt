package ru.rennono.inucar.feature.dossier

import ru.rennono.inucar.R

// Top-level helpers for the vehicle check screen: the title for a check purpose,
// the screen's record set built from the check records, and whether a check can start.

fun CheckPurpose.title(): Int = when (this) {
    CheckPurpose.purchase -> R.string.garage_purchase_check
    else -> R.string.garage_owned_check
}

fun checkScreenRecords(
    records: List<CheckRecord>,
    target: CheckTarget?,
    purpose: CheckPurpose,
): CheckScreenRecords {
    // A null target matches nothing, so the current list is empty and no ready or failed record is
    // reported.
    val currentVehicleRecords = records.filter { target?.matches(it.target) == true }
    // A purchase check also lists records of the same purpose for other vehicles.
    val displayed = if (purpose == CheckPurpose.purchase) {
        records.filter { it.purpose == purpose || target?.matches(it.target) == true }
    } else {
        currentVehicleRecords
    }
    // Only the first finished record of this vehicle sets the failed flag, so list order decides
    // it.
    return CheckScreenRecords(
        currentVehicleRecords.firstOrNull { it.ready },
        displayed.any { it.pending },
        currentVehicleRecords.firstOrNull { !it.pending }?.status == "failed",
        displayed,
    )
}

fun canStartVehicleCheck(
    target: CheckTarget?,
    records: CheckScreenRecords,
    connected: Boolean,
    submitting: Boolean,
): Boolean = target != null && connected && !records.active && !submitting
