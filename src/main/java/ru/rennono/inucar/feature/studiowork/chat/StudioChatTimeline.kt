/*
 * Turns a chat thread into screen models: a timeline grouped by day, request details split by
 * title, the actions each side may take, and validated drafts for messages and offers. Each
 * function maps only its inputs, reading dates through studioInstant and checking text limits
 * through chatTextValid.
 */
package ru.rennono.inucar.feature.studiowork.chat

import java.time.LocalDate
import java.time.ZoneId
import ru.rennono.inucar.feature.studiowork.team.studioInstant

fun chatTimeline(
    thread: ChatThread,
    zone: ZoneId,
): ChatTimeline {
    // День создания диалога — запасной день для сообщений без разбираемой даты.
    val min = LocalDate.MIN
    // If studioInstant cannot read the creation time, the marker is null, so undated messages fall
    // back to LocalDate.MIN and sort as the first day.
    val marker = studioInstant(thread.summary.createdAt)
        ?.atZone(zone)
        ?.toLocalDate()
    // Неразбираемый день записи считается отсутствующим.
    val slot = thread.summary.appointmentDay
        ?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
    // Synthetic entries come after thread.messages, so distinctBy keeps the real message when ids
    // clash. groupBy keeps sequence order within each day, and toSortedMap puts the days in
    // ascending order.
    val synthetic = listOfNotNull(
        thread.latestOffer,
        thread.activeBooking.takeIf { slot == null }, // при назначенном дне бронь в ленту не попадает
    )
    // Запросы в ленту не попадают; из сообщений с одинаковым id остаётся первое.
    val dated = (thread.messages + synthetic)
        .filter { it.kind != ChatKind.request }
        .distinctBy { it.id }
        .sortedBy { it.sequence }
        .groupBy { message -> studioInstant(message.createdAt)?.atZone(zone)?.toLocalDate() ?: marker ?: min }
        .toSortedMap()
    return ChatTimeline(
        requestDay = marker,
        days = dated.map { (day, messages) -> ChatMessageDay(day, messages) },
        appointment = slot,
    )
}

/**
 * Only the first detail with a film or area title is kept, and later duplicates are also left out
 * of rest.
 */
fun chatRequestDetails(details: List<ChatDetail>): ChatRequestDetails {
    val filmTitles = setOf("Плёнка", "Film", "Plyonka")
    val areaTitles = setOf("Зоны", "Areas", "Bölgeler", "Sahələr")
    val film = details.firstOrNull { it.title in filmTitles }?.value
    val areas = details.firstOrNull { it.title in areaTitles }?.value
    val rest = details.filter { it.title !in filmTitles && it.title !in areaTitles }
    return ChatRequestDetails(film, areas, rest)
}

fun chatRoomActions(
    side: StudioChatSide,
    thread: ChatThread,
    queue: List<ChatOutgoing>,
    awaitingBooking: Boolean = false,
): ChatRoomActions {
    // Example: a studio with no order, no appointment day, a booking with an offerId set and no
    // queued confirmation can confirm, unless awaitingBooking is true.
    val unbooked = thread.summary.orderId == null && thread.summary.appointmentDay == null
    val hasBooking = thread.activeBooking != null
    val dialogId = thread.summary.id
    val canOffer = side.isStudio && unbooked
    // Клиент может забронировать по предложению, если бронь ещё не стоит в очереди отправки.
    val canBook = !side.isStudio && unbooked && !hasBooking && thread.latestOffer != null &&
        queue.none { it.dialogId == dialogId && it.message?.kind == ChatKind.booking }
    // Студия может подтвердить бронь, если подтверждение ещё не стоит в очереди отправки.
    val canConfirm = side.isStudio && unbooked && !awaitingBooking &&
        thread.activeBooking?.offerId != null &&
        queue.none { it.dialogId == dialogId && it.message?.kind == ChatKind.confirmed }
    return ChatRoomActions(canOffer, canBook, canConfirm)
}

fun chatDraft(text: String, photo: String?): ChatDraft? {
    // Text that is only whitespace still gives a draft when there is a photo, with a null body.
    if (!chatTextValid(text, 2000)) return null
    val body = text.trim().takeIf { it.isNotEmpty() }
    if (body == null && photo == null) return null
    return ChatDraft(body, photo)
}

fun chatOfferDraft(price: String, timing: String, includes: String): ChatOffer? {
    // The price must parse as a whole number from 1 to 100,000,000, so "0", "1.5" or "abc" give
    // null.
    val amount = price.toLongOrNull()?.takeIf { it in 1L..100_000_000L } ?: return null
    if (!chatTextValid(timing, 120, true) || !chatTextValid(includes, 1000, true)) return null
    return ChatOffer(amount, timing.trim(), includes.trim())
}
