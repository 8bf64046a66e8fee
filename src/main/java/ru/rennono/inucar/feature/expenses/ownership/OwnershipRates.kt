package ru.rennono.inucar.feature.expenses.ownership

/** Ставки за месяц и за км из факта владения (см. [OwnershipCalculator.runningRates]). */
data class OwnershipRates(val fixedPerMonth: Long?, val variablePerKm: Long?)
