/*
 * Does the same removal as removeVisit, but takes a bare id instead of a ServiceVisit.
 */
package ru.rennono.inucar.feature.service

internal suspend fun removeVisitById(books: ServiceBooks, id: String) {
    books.remove(visitList, id)
}
