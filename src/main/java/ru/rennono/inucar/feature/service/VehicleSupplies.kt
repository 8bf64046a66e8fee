package ru.rennono.inucar.feature.service

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Одна запись каталога потребностей: марка + диапазон годов (+ опц.
 * модель/двигатель). Любая граница диапазона [yearFrom..yearTo] может
 * отсутствовать — тогда диапазон открыт с этой стороны.
 */
@Serializable
data class VehicleSupplies(
    @SerialName("марка") val make: String,
    @SerialName("модель") val model: String? = null,
    @SerialName("год_с") val yearFrom: Int? = null,
    @SerialName("год_по") val yearTo: Int? = null,
    @SerialName("двигатель") val engine: String? = null,
    @SerialName("моторное_масло") val oil: SupplyFluid? = null,
    @SerialName("масло_коробки") val transmissionOil: SupplyFluid? = null,
    @SerialName("тормозная_жидкость") val brakeFluid: SupplyFluid? = null,
    @SerialName("антифриз") val coolant: SupplyFluid? = null,
    @SerialName("детали") val parts: List<SupplyPart> = emptyList(),
    @SerialName("источник") val source: String? = null,
    @SerialName("сверено") val checkedOn: String? = null,
    @SerialName("источник_деталей") val partsSource: String? = null,
    @SerialName("сверено_деталей") val partsCheckedOn: String? = null,
    @SerialName("ограничение_деталей") val partsLimitation: String? = null,
) {
    /** Диапазон годов, которые покрывает запись; null если границ нет или диапазон некорректен. */
    val years: IntRange?
        get() {
            // With no bounds at all the result is null rather than the whole 1900..2100 span.
            if (yearFrom == null && yearTo == null) return null
            // A missing bound falls back to the 1900..2100 limits, so yearTo = 2010 alone gives
            // 1900..2010.
            val from = yearFrom ?: 1900
            val to = yearTo ?: 2100
            // Ranges that are inverted or lie wholly outside 1900..2100 yield null. For example,
            // 2150..2200 and an open-start range ending at 1800 both give null.
            if (from > to || from > 2100 || to < 1900) return null
            return from..to
        }

    /** Есть ли хоть что-то показать. */
    val hasContent: Boolean
        get() = oil?.hasContent == true || transmissionOil?.hasContent == true ||
            brakeFluid?.hasContent == true || coolant?.hasContent == true ||
            parts.any { it.hasContent }
}
