package ru.rennono.inucar.feature.handbook

/** Loading state of the guide book. */
sealed interface GuideLoad {
    data object Loading : GuideLoad
    data object Unavailable : GuideLoad
    /**
     * Only this state carries a book; the others have none.
     */
    data class Ready(val book: GuideBook) : GuideLoad
}
