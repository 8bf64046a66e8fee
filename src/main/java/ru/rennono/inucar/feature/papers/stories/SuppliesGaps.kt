package ru.rennono.inucar.feature.papers.stories

/**
 * Паузы между записями о расходниках: отдельно для жидкостей и для деталей.
 * [limitation] — необязательная оговорка о неполноте сводки.
 */
data class SuppliesGaps(
    val fluids: List<Int>,
    val parts: List<Int>,
    val limitation: String?,
)
