package ru.rennono.inucar.feature.expenses.ownership

/**
 * Цена топлива [price], объём [volume] и аппетит [appetite] (`null` — оценки нет).
 */
data class FuelSwing(val price: Long, val volume: Long, val appetite: Long?)
