package ru.rennono.inucar.feature.studiowork

import java.io.IOException

/** Подпись отклонена: правка изменилась. */
class StudioSignEditChanged : IOException()
