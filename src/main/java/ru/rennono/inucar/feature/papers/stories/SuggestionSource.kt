package ru.rennono.inucar.feature.papers.stories

/**
 * Исходник предложения: пара «вид + идентификатор записи».
 */
data class SuggestionSource(
    val kind: SuggestionKind,
    /** Идентификатор записи внутри сегмента этого вида. */
    val id: String,
)
