package ru.rennono.inucar.feature.studiowork

/** Доля заказов в статусе: количество и процент. */
data class StudioStatusShare(val status: StudioOrderStatus, val count: Int, val percent: Int)
