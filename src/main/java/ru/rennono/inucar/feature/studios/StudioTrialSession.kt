package ru.rennono.inucar.feature.studios

/**
 * Владелец (accountId) и проверка, что owner/session всё ещё текущая.
 */
class StudioTrialSession(
    val accountId: String?,
    val isCurrent: () -> Boolean = { true },
)
