package ru.rennono.inucar.feature.service

/** Встроенное и выбранное издание справочника. */
internal data class Catalog<T>(
    val bundled: ReferenceEdition<T>,
    val selected: ReferenceEdition<T>,
)
