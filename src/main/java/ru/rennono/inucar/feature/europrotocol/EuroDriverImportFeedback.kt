package ru.rennono.inucar.feature.europrotocol

/**
 * Summary of one account import.
 *
 * @property missing Fields that are still blank after the import.
 */
data class EuroDriverImportFeedback(
    val filled: Int,
    val missing: List<EuroDriverImportField>,
) {
    /**
     * Both flags come from the sources of fields still blank after the import.
     */
    val needsGarage: Boolean
        get() = missing.any { it.source == EuroDriverImportSource.Vehicle }

    val needsDocuments: Boolean
        get() = missing.any { it.source == EuroDriverImportSource.Documents }
}
