/*
 * Describes one chat by studio, vehicle, unread count, last message and stage; client, order and
 * appointment day are optional.
 */
package ru.rennono.inucar.feature.studiowork.chat

import kotlinx.serialization.Serializable

/**
 * The three nullable fields default to null, so serialized input that omits them still decodes.
 */
@Serializable
data class ChatSummary(
    val id: String,
    val studioName: String,
    val vehicle: String,
    val unread: Int,
    val lastMessage: ChatMessage,
    val createdAt: String,
    val stage: String,
    val clientName: String? = null,
    val orderId: String? = null,
    val appointmentDay: String? = null
)
