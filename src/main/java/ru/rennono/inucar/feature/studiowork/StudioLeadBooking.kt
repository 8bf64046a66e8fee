package ru.rennono.inucar.feature.studiowork

/**
 * Данные для предзаполнения записи из лида: клиент и, если известна, машина.
 */
data class StudioLeadBooking(
    val clientId: String,
    val carId: String?,
)
