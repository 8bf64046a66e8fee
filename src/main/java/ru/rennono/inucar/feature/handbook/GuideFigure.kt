package ru.rennono.inucar.feature.handbook

import kotlinx.serialization.Serializable

/** One figure of a [GuidePlate]. */
@Serializable
data class GuideFigure(
    val value: String,
    val label: String,
    val voice: String,
    val note: String? = null,
)
