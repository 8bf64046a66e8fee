package ru.rennono.inucar.feature.studiowork.chat

import kotlinx.serialization.Serializable

/** One titled parameter and its value. */
@Serializable
data class ChatDetail(
    val title: String,
    val value: String,
)
