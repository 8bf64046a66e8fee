package ru.rennono.inucar.feature.studiowork.settings

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Публичная карточка СТО. */
@Serializable
data class PublicProfile(
    @SerialName("public_id") val id: String,
    val published: Boolean,
    val moderation: String,
    val name: String = "",
    val city: String = "",
    val address: String = "",
    val phone: String = "",
    val hours: String = "",
    val about: String = "",
    val lat: Double? = null,
    val lon: Double? = null,
    val services: List<PublicService> = emptyList(),
)
