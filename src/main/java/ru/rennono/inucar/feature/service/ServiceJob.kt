/*
 * Serializable service job record with Russian serial names, whose hasSchedule needs a nonblank
 * title and a km or months interval that validInterval accepts.
 */
package ru.rennono.inucar.feature.service

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ServiceJob(
    @SerialName("работа") val title: String? = null,
    @SerialName("км") val km: Int? = null,
    @SerialName("мес") val months: Int? = null,
    @SerialName("примечание") val note: String? = null,
    @SerialName("тип") val kind: String? = null,
) {
    /**
     * Example: title "Oil" with km and months both null gives false before validInterval is
     * called.
     */
    val hasSchedule: Boolean
        get() = !title.isNullOrBlank() &&
            (km != null || months != null) &&
            validInterval(km, months)
}
