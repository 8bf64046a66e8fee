/*
 * Timeline items, each with a key kept apart by prefix: a fixed key for the request, the ISO date
 * for a day, the message id for a message.
 */
package ru.rennono.inucar.feature.studiowork.chat

import java.time.LocalDate

sealed interface ChatTimelineEntry {
    val key: String

    data object Request : ChatTimelineEntry {
        override val key: String = "request"
    }

    data class Day(val date: LocalDate) : ChatTimelineEntry {
        override val key: String = "day-$date"
    }

    data class Message(val message: ChatMessage) : ChatTimelineEntry {
        override val key: String = "message-${message.id}"
    }
}
