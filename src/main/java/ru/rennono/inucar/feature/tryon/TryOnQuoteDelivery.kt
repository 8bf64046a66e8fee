package ru.rennono.inucar.feature.tryon

import java.util.UUID

/**
 * Результат отправки пары «До / После» на расчёт.
 */
sealed interface TryOnQuoteDelivery {
    /** Сообщение доставлено, [dialogs] — идентификаторы диалогов. */
    data class Delivered(val dialogs: List<UUID>) : TryOnQuoteDelivery

    /** Отправка поставлена в очередь. */
    data object Queued : TryOnQuoteDelivery

    /** Сообщение отклонено. */
    data object Rejected : TryOnQuoteDelivery
}
