package ru.rennono.inucar.feature.service

/** Which rung the detailing title ladder landed on, in ladder order. */
enum class DetailingTitleSource { Product, Areas, Date, Kind }
