package ru.rennono.inucar.feature.expenses

/** Сколько реально списано за месяц, по источнику денег. */
data class MonthCash(val daily: Long, val service: Long, val detailing: Long) {
    val total: Long get() = daily + service + detailing
}
