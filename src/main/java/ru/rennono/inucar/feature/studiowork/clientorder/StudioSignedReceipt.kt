package ru.rennono.inucar.feature.studiowork.clientorder

/** Квитанция и PNG подписи. */
class StudioSignedReceipt(val receipt: StudioSignReceipt, val png: ByteArray)
