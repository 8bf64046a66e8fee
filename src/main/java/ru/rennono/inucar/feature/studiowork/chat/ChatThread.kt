/*
 * Serializable chat snapshot: summary, request, a loaded page of messages, an older-messages flag,
 * and an optional offer and booking.
 */
package ru.rennono.inucar.feature.studiowork.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChatThread(
    val summary: ChatSummary,
    val request: ChatRequest,
    val messages: List<ChatMessage>,
    val hasOlder: Boolean,
    val latestOffer: ChatMessage? = null,
    val activeBooking: ChatMessage? = null,
)
