package ru.rennono.inucar.feature.service

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Одна запись о технической жидкости. */
@Serializable
data class SupplyFluid(
    @SerialName("марка_жидкости") val grade: String? = null,
    @SerialName("допуск") val approval: String? = null,
    @SerialName("объём_л") val volumeLiters: Double? = null,
    @SerialName("менять") val interval: String? = null,
    @SerialName("примечание") val note: String? = null,
) {
    /** Задана марка или допуск. */
    val hasContent: Boolean get() = !grade.isNullOrBlank() || !approval.isNullOrBlank()
}
