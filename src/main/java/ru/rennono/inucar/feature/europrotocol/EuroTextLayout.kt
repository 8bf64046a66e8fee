package ru.rennono.inucar.feature.europrotocol

/** Результат раскладки текста: строки и размер шрифта. */
internal data class EuroTextLayout(val lines: List<String>?, val size: Float)
