package ru.rennono.inucar.feature.tryon

/** UI-статус шаринга кадра. */
data class TryOnShareStatus(
    val waiting: Boolean = false,
    val link: TryOnShareLink? = null,
    val error: Int? = null,
    val receiptMissing: Boolean = false,
)
