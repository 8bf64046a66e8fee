package ru.rennono.inucar.feature.studios

import kotlinx.serialization.Serializable

/**
 * Запись отправленной заявки студии на пробный период.
 */
@Serializable
data class StudioTrialRecord(
    val studioName: String,
    val city: String,
    val tariff: StudioTariff,
    /** Email или телеграм, под которым клиент войдёт. */
    val signInEmail: String? = null,
    val signInTelegram: String? = null,
    val submittedAt: Long,
    /** Идентификатор аккаунта; null, если его нет. */
    val accountId: String? = null,
) {
    // Телеграм сохраняется, только если email не указан.
    constructor(payload: StudioTrialPayload, submittedAt: Long, accountId: String?) : this(
        studioName = payload.studioName,
        city = payload.city,
        tariff = payload.tariff,
        signInEmail = payload.email.ifEmpty { null },
        signInTelegram = payload.telegram.ifEmpty { null }.takeIf { payload.email.isEmpty() },
        submittedAt = submittedAt,
        accountId = accountId,
    )
}
