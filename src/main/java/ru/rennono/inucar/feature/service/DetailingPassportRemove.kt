/*
 * Deletes a row from detailingList in books by the row's id.
 */
package ru.rennono.inucar.feature.service

/** Удаляет запись детейлинг-паспорта. */
internal suspend fun detailingPassportRemove(books: ServiceBooks, removalTarget: BookRow) {
    books.remove(detailingList, removalTarget.id)
}
