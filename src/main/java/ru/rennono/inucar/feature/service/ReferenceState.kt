package ru.rennono.inucar.feature.service

/** Состояние справочника ТО: индекс и редакция регламента. */
sealed interface ReferenceState {
    /**
     * Only Ready carries data; Loading and Failed hold no index or edition.
     */
    data class Ready(val index: ServiceReferenceIndex, val scheduleEdition: String) : ReferenceState
    data object Loading : ReferenceState
    data object Failed : ReferenceState
}
