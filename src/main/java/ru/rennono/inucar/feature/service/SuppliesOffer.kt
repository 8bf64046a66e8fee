package ru.rennono.inucar.feature.service

/**
 * Что предложить сделать по расходникам.
 */
enum class SuppliesOffer { Complete, Numbers, Fluids, FluidsWithoutOil, Collecting }
