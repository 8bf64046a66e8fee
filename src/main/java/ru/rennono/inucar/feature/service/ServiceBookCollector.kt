package ru.rennono.inucar.feature.service

import androidx.compose.runtime.ProduceStateScope

import kotlinx.coroutines.flow.FlowCollector

// Публикует состояние сервисной книжки; при необходимости сначала привязывает
// её строки к авто.
internal class ServiceBookCollector(
    private val bindOrphans: Boolean,
    private val vehicleId: String?,
    private val section: String,
    private val books: ServiceBooks,
    private val scope: ProduceStateScope<ServiceBookState>,
) : FlowCollector<ServiceBook> {
    override suspend fun emit(value: ServiceBook) {
        var book = value
        val current = book
        // Привязываем, если есть строки без авто или у книжки «service» есть
        // план; после привязки книжку перечитываем.
        book =
            if (bindOrphans && vehicleId != null &&
                (current.rows.any { it.vehicleId == null } ||
                    section == "service" && current.plan(null) != null)
            ) {
                // Bind first, then reread, so the published book carries the new vehicle links
                // instead of the stale emitted copy.
                books.bind(section, vehicleId)
                books.read(section)
            } else {
                current
            }
        // Only one book is published per emission: the reread one or the original.
        scope.value = ServiceBookState.Ready(book)
    }
}
