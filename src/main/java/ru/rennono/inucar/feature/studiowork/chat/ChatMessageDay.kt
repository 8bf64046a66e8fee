/*
 * Pairs a calendar date with the chat messages grouped under it.
 */
package ru.rennono.inucar.feature.studiowork.chat

import java.time.LocalDate

data class ChatMessageDay(
    val date: LocalDate,
    val messages: List<ChatMessage>,
)
