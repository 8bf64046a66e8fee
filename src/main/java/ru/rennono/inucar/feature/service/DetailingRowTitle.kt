package ru.rennono.inucar.feature.service

/** A detailing journal row's title and which fallback rung gave it. */
data class DetailingRowTitle(val title: String, val source: DetailingTitleSource)
