package ru.rennono.inucar.feature.expenses.ownership

/**
 * Состояние секции износа: что мешает расчёту, либо [Ready].
 */
enum class DepreciationState { Off, NoPurchase, NoSnapshot, Stale, NoRun, Ready }
