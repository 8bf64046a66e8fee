package ru.rennono.inucar.feature.expenses.ownership

import java.time.Instant

import ru.rennono.inucar.data.Vehicle

/**
 * Рыночная оценка одного авто: цена [priceRubles] по [analogCount] аналогам на момент [capturedAt].
 * [identity] — рыночная идентичность авто, для которой снят снимок; [confidence] — уверенность оценки,
 * если известна.
 */
data class ExpenseMarketSnapshot(
    val vehicleId: String,
    val identity: String,
    val priceRubles: Long,
    val analogCount: Int,
    val capturedAt: Instant,
    val confidence: String? = null,
) {
    /** Тонкая оценка: уверенность «low»; если уверенность неизвестна — меньше 5 аналогов. */
    val thinEstimate: Boolean get() = confidence?.let { it == "low" } ?: (analogCount < 5)

    /** Снимок написан ровно для ЭТОГО авто и его текущей рыночной идентичности. */
    fun belongsTo(vehicle: Vehicle?): Boolean =
        vehicle != null && vehicleId.equals(vehicle.id, ignoreCase = true) && identity == marketIdentity(vehicle)
}
