package ru.rennono.inucar.feature.service

import ru.rennono.inucar.data.sync.RecordKinds

// Список сервисной книжки: раздел и ключ; kind — вид записей для этой пары.
data class BookList(
    val section: String,
    val key: String,

) {
    /**
     * Computed once at construction. It sits outside the constructor, so equals, hashCode and
     * toString ignore it.
     */
    val kind: String = RecordKinds.item(section, key)

}
