package ru.rennono.inucar.ui

import ru.rennono.inucar.data.Vehicle

/** The garage screen's content states. */
sealed interface GarageContent {
    /** The vehicle list is loading. */
    data object Loading : GarageContent
    /** Loading the garage failed. */
    data class Failed(val error: UiError) : GarageContent
    /** The saved garage; may be empty. */
    data class Ready(val vehicles: List<Vehicle>) : GarageContent
}
