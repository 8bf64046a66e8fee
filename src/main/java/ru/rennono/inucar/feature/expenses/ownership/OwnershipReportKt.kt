@file:JvmName("OwnershipReportKt")

package ru.rennono.inucar.feature.expenses.ownership

import java.time.Instant
import kotlin.math.roundToLong
import ru.rennono.inucar.feature.expenses.ExpenseWindow

/**
 * Покупка валидна при цене в 1..99 999 999 и пробеге в 0..1 999 999.
 */
internal fun validPurchase(price: Long?, odometer: Int?): Boolean =
    price != null && price in 1..99_999_999 && odometer != null && odometer in 0..1_999_999

/**
 * Дерево состояний амортизации: включено → покупка проходит валидацию →
 * снимок есть и не старше 120 дней → пробег вырос с покупки.
 */
internal fun depreciationState(
    enabled: Boolean,
    price: Long?,
    purchaseOdometer: Int?,
    currentOdometer: Int?,
    snapshot: ExpenseMarketSnapshot?,
    now: Instant,
): DepreciationState = when {
    // Branch order matters: each state assumes all earlier checks passed.
    !enabled -> DepreciationState.Off
    !validPurchase(price, purchaseOdometer) -> DepreciationState.NoPurchase
    snapshot == null -> DepreciationState.NoSnapshot
    // 10_368_000 s is 120 days. A snapshot exactly 120 days old is still current.
    snapshot.capturedAt.plusSeconds(10_368_000L) < now -> DepreciationState.Stale
    // validPurchase already required a non-null odometer. A reading equal to the purchase odometer
    // gives NoRun.
    currentOdometer != null && currentOdometer > checkNotNull(purchaseOdometer) -> DepreciationState.Ready
    else -> DepreciationState.NoRun
}

/**
 * Текущие средние ставки: фиксированная — траты окна в месяц плюс амортизация
 * за месяц всего срока владения (если оценка не «тонкая»); переменная —
 * (средняя база − фиксированные) на километр пробега. null — ставка не положительна
 * или не из чего считать.
 */
internal fun OwnershipCalculator.runningRates(
    amounts: OwnershipAmounts,
    window: ExpenseWindow,
    lifetime: OwnershipAmounts,
): OwnershipRates {
    // Converts the window into months of 2_630_016 s each, so a window of twice that length counts
    // as 2.0.
    val months = elapsed(window.start, window.end) / 2_630_016.0
    val span = lifetimeWindow
    val spanMonths = span?.let { elapsed(it.start, it.end) / 2_630_016.0 } ?: 0.0
    // A thin estimate or an empty lifetime span adds no depreciation.
    val depreciationPerMonth = if (thinEstimate || spanMonths <= 0.0) 0.0
    else (lifetime.depreciation ?: 0L) / spanMonths
    val fixed = if (months > 0.0) {
        (amounts.fixed / months + depreciationPerMonth).roundToLong()
    } else {
        // A zero-length window gives no fixed rate instead of dividing by zero.
        null
    }
    val fixedRate = fixed?.takeIf { it > 0 }
    val km = amounts.distance?.takeIf { it > 0 }
    // Example: averageBase 50_000, fixed 20_000 and distance 1_000 give 30 per km.
    val variableRate = km?.let { ((amounts.averageBase - amounts.fixed) / it.toDouble()).roundToLong() }?.takeIf { it > 0 }
    return OwnershipRates(fixedPerMonth = fixedRate, variablePerKm = variableRate)
}
