package ru.rennono.inucar.feature.service

import java.time.LocalDate

/** One detailing record and the date its coverage ends. */
data class DetailingRenewal(val row: BookRow, val until: LocalDate)
