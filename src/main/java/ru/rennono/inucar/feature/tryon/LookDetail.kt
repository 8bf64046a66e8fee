package ru.rennono.inucar.feature.tryon

/** Пара этикетки и значения. */
data class LookDetail(val label: Int, val value: LookDetailValue)
