/*
 * Holds one make-and-model maintenance schedule decoded with kotlinx.serialization from
 * Russian-keyed fields, and derives display values from it. The raw confidence label and source
 * list stay private. Computed getters re-read them on every access, so confidence, source host and
 * check date track the stored data.
 */
package ru.rennono.inucar.feature.service

import java.net.URI
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ServiceSchedule(
    @SerialName("марка") val make: String,
    @SerialName("модель") val model: String,
    @SerialName("поколения") val generations: String? = null,
    @SerialName("двигатели") val engines: String? = null,
    @SerialName("шаг_км") val intervalKm: Int? = null,
    @SerialName("шаг_мес") val intervalMonths: Int? = null,
    @SerialName("городской_шаг_км") val cityIntervalKm: Int? = null,
    @SerialName("городской_шаг_мес") val cityIntervalMonths: Int? = null,
    @SerialName("доверие") private val fileConfidence: String? = null,
    @SerialName("шаг_комментарий") val note: String? = null,
    @SerialName("источники") private val sources: List<ScheduleSource>? = null,
    @SerialName("интервалы") val jobs: List<ServiceJob> = emptyList(),
) {
    /**
     * Matches by lowercase prefix, so case is ignored. A null or unmatched label falls through to
     * Conflicting.
     */
    val confidence: ServiceConfidence get() = when {
        fileConfidence.orEmpty().lowercase().startsWith("производител") -> ServiceConfidence.Manufacturer
        fileConfidence.orEmpty().lowercase().startsWith("дилер") -> ServiceConfidence.Dealer
        else -> ServiceConfidence.Conflicting
    }

    val sourceHost: String? get() {
        val raw = sources?.firstOrNull()?.url ?: return null
        return runCatching { URI(raw).host }.getOrNull()?.removePrefix("www.")
    }

    /**
     * Reads only the first source, the same one sourceHost uses.
     */
    val checkedOn: String? get() = sources?.firstOrNull()?.checkedOn

    /**
     * Обычный и городской интервалы должны оба пройти проверку validInterval.
     */
    val hasValidIntervals: Boolean
        get() = validInterval(intervalKm, intervalMonths) &&
                validInterval(cityIntervalKm, cityIntervalMonths)
}
