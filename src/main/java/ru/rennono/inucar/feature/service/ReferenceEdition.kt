package ru.rennono.inucar.feature.service

/**
 * Принятая редакция справочной таблицы вместе с её отпечатком.
 */
data class ReferenceEdition<T>(
    val document: ReferenceFile<T>,
    val digest: String,
    /** ETag версии, если он известен. */
    val etag: String? = null,
)
