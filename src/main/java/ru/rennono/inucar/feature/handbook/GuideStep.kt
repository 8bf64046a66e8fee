/*
 * Holds one serializable guide step: a title, its text, an optional plate and bullets.
 */
package ru.rennono.inucar.feature.handbook

import kotlinx.serialization.Serializable

/**
 * Because they have defaults, plate and bullets may be left out of serialized input.
 */
@Serializable
data class GuideStep(
    val title: String,
    val text: String,
    val plate: GuidePlate? = null,
    val bullets: List<GuideBullet> = emptyList(),
)
