/*
 * Serializable pair of optional strings; absent JSON keys decode as null.
 */
package ru.rennono.inucar.feature.service

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ScheduleSource(
    val url: String? = null,
    @SerialName("дата_проверки") val checkedOn: String? = null
)
