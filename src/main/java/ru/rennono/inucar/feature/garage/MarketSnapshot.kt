package ru.rennono.inucar.feature.garage

import java.time.Duration
import java.time.Instant

import kotlinx.serialization.Serializable

/**
 * Рыночный отчёт вместе с моментом его получения. `receivedAt`
 * определяет свежесть отчёта, а цена витрины берётся из поля
 * `numericPrice` отчёта.
 */
@Serializable
data class MarketSnapshot(
    val report: MarketReport,
    val receivedAtMs: Long,
) {
    val receivedAt: Instant
        get() = Instant.ofEpochMilli(receivedAtMs)

    /**
     * Цена показывается, только если момент получения не в будущем
     * и отчёт не старше 120 дней.
     */
    fun showcase(now: Instant): Long? {
        // A report without a numeric price shows nothing, whatever its age.
        val price = report.numericPrice ?: return null
        val received = receivedAt
        if (now.isBefore(received)) return null
        // Half-open window: at exactly received plus 120 days the price is already hidden.
        if (!now.isBefore(received.plus(Duration.ofDays(120L)))) {
            return null
        }
        return price
    }
}
