/*
 * Serializable chat request payload; every field has a default, so an empty request carries no
 * details, comment, phone or photo IDs.
 */
package ru.rennono.inucar.feature.studiowork.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChatRequest(
    val details: List<ChatDetail> = emptyList(),
    val comment: String? = null,
    val phone: String? = null,
    val beforePhotoId: String? = null,
    val afterPhotoId: String? = null,
)
