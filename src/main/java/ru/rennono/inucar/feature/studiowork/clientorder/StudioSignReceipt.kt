package ru.rennono.inucar.feature.studiowork.clientorder

import java.time.Instant

/** Квитанция подписи: время и имя подписавшего. */
data class StudioSignReceipt(val signedAt: Instant, val signerName: String)
