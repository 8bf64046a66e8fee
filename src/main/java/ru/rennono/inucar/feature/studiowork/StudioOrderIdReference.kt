package ru.rennono.inucar.feature.studiowork

/** Ключ элемента сетки = `StudioOrder.id`. */
internal val StudioOrderIdReference: (StudioOrder) -> String = { it.id }
