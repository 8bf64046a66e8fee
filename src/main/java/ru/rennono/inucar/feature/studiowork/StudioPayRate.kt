package ru.rennono.inucar.feature.studiowork

import kotlinx.serialization.Serializable

/** Правило оплаты мастера: вид ставки и её значение. */
@Serializable
data class StudioPayRate(
    val kind: StudioRateKind,
    val value: Long,
)
