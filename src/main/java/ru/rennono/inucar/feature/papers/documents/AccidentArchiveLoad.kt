package ru.rennono.inucar.feature.papers.documents

/** Loading state of the accident notice archive. */
sealed interface AccidentArchiveLoad {
    data object Loading : AccidentArchiveLoad

    data class Read(val notices: List<AccidentNotice>) : AccidentArchiveLoad

    /**
     * Unlike Read with an empty list, this means the archive couldn't be read.
     */
    data object Unreadable : AccidentArchiveLoad
}
