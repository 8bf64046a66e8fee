/*
 * Flattens an optional request date and day-grouped messages into one ordered list of timeline
 * entries, with the request always placed right after its date header. It also exposes the newest
 * message and whether an appointment notice applies.
 */
package ru.rennono.inucar.feature.studiowork.chat

import java.time.LocalDate

data class ChatTimeline(
    val requestDay: LocalDate?,
    val days: List<ChatMessageDay>,
    val appointment: LocalDate?,
) {
    /**
     * Null when there are no days or the last day holds no messages.
     */
    val tail: ChatMessage? = days.lastOrNull()?.messages?.lastOrNull()

    // The notice is shown while an appointment is set but no message has confirmed it yet.
    val showAppointmentNotice: Boolean = appointment != null && days.none { day -> day.messages.any { it.kind == ChatKind.confirmed } }

    val entries: List<ChatTimelineEntry> = buildList {
        requestDay?.let { add(ChatTimelineEntry.Day(it)) }
        add(ChatTimelineEntry.Request)
        for (day in days) {
            // Avoids a second header for the request day; e.g. request on D, messages on D and E
            // give Day(D), Request, D's messages, Day(E), E's messages.
            if (day.date != requestDay) {
                add(ChatTimelineEntry.Day(day.date))
            }
            for (message in day.messages) {
                add(ChatTimelineEntry.Message(message))
            }
        }
    }
}
