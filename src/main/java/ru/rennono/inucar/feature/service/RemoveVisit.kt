/*
 * Removes the visit's entry from visitList in books, looked up by the visit's id.
 */
package ru.rennono.inucar.feature.service

// --- Визиты ------------------------------------------------------------------

/** Убрать визит. */
internal suspend fun removeVisit(books: ServiceBooks, visit: ServiceVisit) {
    books.remove(visitList, visit.id)
}
