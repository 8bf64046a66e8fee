package ru.rennono.inucar.feature.studiowork

import kotlinx.serialization.Serializable

/** Сотрудник студии. */
@Serializable
data class StudioStaff(
    val id: String,
    val name: String,
    val phone: String = "",
    val position: String = "",
    val isFired: Boolean = false,
    val defaultRate: StudioPayRate? = null,
    val salary: StudioMonthlySalary? = null,
)
