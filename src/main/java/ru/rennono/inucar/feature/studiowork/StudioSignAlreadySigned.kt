package ru.rennono.inucar.feature.studiowork

import java.io.IOException

/** Подпись отклонена: уже подписано. */
class StudioSignAlreadySigned : IOException()
