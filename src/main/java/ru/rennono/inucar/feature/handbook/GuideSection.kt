package ru.rennono.inucar.feature.handbook

import kotlinx.serialization.Serializable

/**
 * Раздел главы: заголовок, абзацы, необязательная табличка и пункты списка.
 */
@Serializable
data class GuideSection(
    val title: String,
    /** Абзацы по порядку. */
    val paragraphs: List<String> = emptyList(),
    /** Необязательная табличка раздела. */
    val plate: GuidePlate? = null,
    /** Пункты списка раздела. */
    val bullets: List<GuideBullet> = emptyList(),
)
