/*
 * Distinguishes a failed refresh from a failed next-page load.
 */
package ru.rennono.inucar.feature.papers.journal

enum class JournalNewsFailureKind {
    Refresh,
    More,
}
