/*
 * Removes the entry keyed by id from repairList through the given ServiceBooks.
 */
package ru.rennono.inucar.feature.service

private suspend fun technicalRepairRemove(
    books: ServiceBooks,
    id: String,
) {
    books.remove(repairList, id)
}
