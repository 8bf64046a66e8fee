/*
 * Merges account driver and vehicle data into side A of a notice. conflicts reports side A fields
 * that already hold a different non-empty value, and vehicle mismatches. apply fills empty fields,
 * overwrites differing ones only when replace is set, and picks the vehicle to keep. For an owner,
 * both paths use the same adjusted data from dataFor.
 */
package ru.rennono.inucar.feature.europrotocol

/**
 * Compares account data with side A of a notice and applies it.
 */
class EuroDriverImport(
    private val data: EuroDriver,
    val vehicleId: String?,
    private val canApply: () -> Boolean,
) {
    /**
     * When side A is the owner, the notice's own address is kept and its driver value is used only
     * if the imported one is empty.
     */
    private fun dataFor(current: EuroDriver): EuroDriver = if (current.isOwner == true) {
        data.copy(
            driver = if (data.driver.isEmpty()) current.driver.importValue(480) else data.driver,
            address = current.address.importValue(480),
        )
    } else {
        data
    }

    fun conflicts(notice: EuroNotice): EuroDriverImportConflicts {
        val current = notice.a
        return conflicts(notice, dataFor(current))
    }

    private fun conflicts(notice: EuroNotice, incoming: EuroDriver): EuroDriverImportConflicts {
        val current = notice.a
        val fields = EuroDriverImportField.entries.filter { field ->
            val existing = field.get(current).trim()
            val imported = field.get(incoming)
            // Values are compared case-insensitively; an empty value on either side never counts
            // as a conflict.
            existing.isNotEmpty() &&
                imported.isNotEmpty() &&
                !existing.equals(imported, ignoreCase = true)
        }
        // A null vehicleId never causes a vehicle conflict.
        val vehicleDiffers = vehicleId != null &&
            (
                (notice.vehicleID != null && !vehicleId.equals(notice.vehicleID, ignoreCase = true)) ||
                    fields.any { it.source == EuroDriverImportSource.Vehicle }
            )

        return EuroDriverImportConflicts(vehicleDiffers, fields)
    }

    fun apply(notice: EuroNotice, replace: Boolean): EuroDriverImportOutcome? {
        // Returns null without changing anything when canApply is false.
        if (!canApply()) return null
        val current = notice.a
        val incoming = dataFor(current)
        val conflicts = conflicts(notice, incoming)

        var updated = current
        var filled = 0
        EuroDriverImportField.entries.forEach { field ->
            val conflictRemains = conflicts.differentVehicle &&
                field.source != EuroDriverImportSource.Driver

            // With a different vehicle and no confirmation only driver fields are imported.
            if (conflictRemains && !replace) return@forEach
            val existing = field.get(current).trim()
            // The owner field takes the driver value as merged so far, so it depends on the order
            // of the entries.
            val imported = if (field == EuroDriverImportField.Owner && current.isOwner == true) {
                updated.driver.importValue(480)
            } else field.get(incoming)
            // An empty field is always filled; a non-empty one is overwritten only with replace
            // set and a value that differs ignoring case.
            if (imported.isNotEmpty() &&
                (existing.isEmpty() || replace && !existing.equals(imported, ignoreCase = true))
            ) {
                updated = field.set(updated, imported)
                filled += 1
            }
        }

        // Without confirmation, a conflicting vehicle is dropped, and the notice's own vehicleID
        // is kept.
        val importedVehicleId = vehicleId?.takeIf { !conflicts.differentVehicle || replace }
        val selectedVehicleId = importedVehicleId
            ?.takeUnless { it.equals(notice.vehicleID, ignoreCase = true) }
            ?: notice.vehicleID
        val feedback = EuroDriverImportFeedback(
            filled = filled,
            missing = EuroDriverImportField.entries.filter { field ->
                field.get(updated).isBlank()
            },
        )
        return EuroDriverImportOutcome(updated, selectedVehicleId, feedback)
    }
}
