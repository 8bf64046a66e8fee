package ru.rennono.inucar.feature.studiowork

import java.io.IOException

/** Подписанный PDF отсутствует. */
class StudioSignedPdfMissing : IOException()
