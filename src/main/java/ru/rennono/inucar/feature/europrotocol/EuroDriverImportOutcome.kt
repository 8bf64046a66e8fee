package ru.rennono.inucar.feature.europrotocol

/**
 * Result of applying an import to a notice.
 *
 * @property driver The notice driver after empty-field or confirmed replacement merging.
 * @property vehicleId The notice vehicle to keep, or null.
 * @property feedback Completion summary of the import.
 */
data class EuroDriverImportOutcome(
    val driver: EuroDriver,
    val vehicleId: String?,
    val feedback: EuroDriverImportFeedback,
)
