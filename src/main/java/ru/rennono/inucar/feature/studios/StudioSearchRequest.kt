package ru.rennono.inucar.feature.studios

import kotlinx.serialization.Serializable

/**
 * Тело запроса поиска студий. Все поля необязательны; собирается из UI-стейта
 * через [fromInput].
 */
@ConsistentCopyVisibility
@Serializable
data class StudioSearchRequest private constructor(
    val query: String? = null,
    val city: String? = null,
    val lat: Double? = null,
    val lon: Double? = null,
) {
    companion object {
        /**
         * Covers tabs, newlines and DEL too, not only invisible codes.
         */
        private val controlCharacters = Regex("[\\x00-\\x1f\\x7f]")

        /**
         * Пустые строки превращаем в `null`; управляющие символы заменяются
         * пробелами, длина ограничивается по code point'ам.
         */
        fun fromInput(
            query: String,
            city: String,
            coordinate: StudioCoordinate? = null,
        ): StudioSearchRequest =
            StudioSearchRequest(
                query = query.searchText(maxChars = 80),
                city = city.searchText(maxChars = 60),
                lat = coordinate?.lat,
                lon = coordinate?.lon,
            )

        /**
         * Trim runs after the control-character replacement so edge tabs and newlines are dropped;
         * trimEnd runs again because the cut can end on a space. For example, "\tab\n" gives "ab"
         * and whitespace-only input gives null.
         */
        private fun String.searchText(maxChars: Int): String? =
            replace(controlCharacters, " ").trim().codePointPrefix(maxChars).trimEnd().takeIf(String::isNotEmpty)
    }
}
