/*
 * Two outcomes of starting an import: a ready vehicle, possibly null, or a list to choose from.
 */
package ru.rennono.inucar.feature.europrotocol

import ru.rennono.inucar.data.Vehicle

sealed interface EuroDriverImportSelection {
    data class Ready(val vehicle: Vehicle?) : EuroDriverImportSelection
    data class Choose(val vehicles: List<Vehicle>) : EuroDriverImportSelection
}
