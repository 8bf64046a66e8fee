package ru.rennono.inucar.feature.studiowork

import kotlinx.serialization.Serializable

// Факты «на момент приёмки»:
// пробег, топливо, ключи, регистрационные документы, запаска, коврики
// и любые прочие нюансы автомобиля.
@Serializable
data class StudioIntake(
    val mileageKm: Long? = null,
    val fuel: StudioFuelLevel? = null,
    val keys: Int? = null,
    val registration: StudioRegistrationHandover? = null,
    val spareWheel: Boolean? = null,
    val mats: Boolean? = null,
    val belongings: String = "",
    val specialNotes: String = "",
)
