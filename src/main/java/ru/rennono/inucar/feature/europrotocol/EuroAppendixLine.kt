package ru.rennono.inucar.feature.europrotocol

/**
 * Строка приложения к бланку: текст, базовая линия и разделитель
 * (по умолчанию перевод строки).
 */
data class EuroAppendixLine(
    val text: String,
    val baseline: Int,
    val separator: String = "\n",
)
