/*
 * Load states of a papers book: loading, read with its book, or unreadable.
 */
package ru.rennono.inucar.feature.papers.documents

sealed interface PapersLoad {
    data object Loading : PapersLoad
    data class Read(val book: PapersBook) : PapersLoad
    data object Unreadable : PapersLoad
}
