package ru.rennono.inucar.feature.handbook

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from the input; a missing id, title, lead, group or rubric
 * makes decoding fail.
 */
@Serializable
data class GuideChapter(
    val id: String,
    val title: String,
    val lead: String,
    val group: String,
    val rubric: String,
    // Необязательное вступление главы.
    val intro: String? = null,
    val hero: Boolean = false,
    // Время в минутах; null — не указано.
    val minutes: Int? = null,
    val emergencyCall: Boolean = false,
    // Штамп актуальности статьи; null — не указан.
    val checkedAt: String? = null,
    val contacts: List<GuideContact> = emptyList(),
    val steps: List<GuideStep> = emptyList(),
    // Блоки основного текста статьи.
    val sections: List<GuideSection> = emptyList(),
)
