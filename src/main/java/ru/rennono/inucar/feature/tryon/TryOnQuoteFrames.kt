package ru.rennono.inucar.feature.tryon

/**
 * Байты пары кадров «До / После» для запроса расчёта.
 */
data class TryOnQuoteFrames(
    val before: ByteArray? = null,
    val after: ByteArray? = null,
)
