/*
 * Records a vehicle mismatch and conflicting fields, and asks for confirmation if either is
 * present.
 */
package ru.rennono.inucar.feature.europrotocol

data class EuroDriverImportConflicts(
    val differentVehicle: Boolean,
    val fields: List<EuroDriverImportField>,
) {
    val needsConfirmation: Boolean get() = differentVehicle || fields.isNotEmpty()
}
