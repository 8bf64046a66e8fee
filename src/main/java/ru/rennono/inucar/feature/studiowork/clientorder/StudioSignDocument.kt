package ru.rennono.inucar.feature.studiowork.clientorder

/** PDF owner-подписи и его SHA-256. */
class StudioSignDocument(val pdf: ByteArray, val sha256: String)
