package ru.rennono.inucar.feature.studiowork.clientorder

/** Отпечатки наряда и его печатаемых полей на момент PDF. */
data class StudioSigningEdition(val fingerprint: String, val printFingerprint: String)
