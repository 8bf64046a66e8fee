package ru.rennono.inucar.feature.studiowork

import java.io.IOException

/** Подпись отклонена. [code] — код отказа. */
class StudioSignFailure(val code: String?) : IOException()
