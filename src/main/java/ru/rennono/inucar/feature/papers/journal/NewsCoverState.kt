package ru.rennono.inucar.feature.papers.journal

/**
 * Ready compares its ByteArray by reference, so equal contents are not equal states.
 */
private sealed interface NewsCoverState {
    data object Loading : NewsCoverState
    data object Missing : NewsCoverState
    data class Ready(val bytes: ByteArray) : NewsCoverState
}
