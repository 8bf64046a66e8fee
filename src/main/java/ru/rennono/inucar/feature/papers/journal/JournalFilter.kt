/*
 * Three filter values; no behaviour is attached to them here.
 */
package ru.rennono.inucar.feature.papers.journal

enum class JournalFilter {
    ALL,
    STORIES,
    NEWS,
}
