package ru.rennono.inucar.feature.expenses

/** Поле ввода расхода и допустимое число цифр в нём. */
enum class EntryField(val digits: Int) { Amount(7), Liters(5), Odometer(7), UnitPrice(6) }
