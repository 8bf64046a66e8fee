/*
 * Draws one row of the chat timeline by index: a day label, the request card, an offer card, a
 * pending booking card or a plain bubble. Message rows show their creation time, converted to the
 * given zone and formatted as hour and minute. The offer and booking cards get remembered click
 * handlers. These handlers write to the same submitting and submissionFailed state holders, so
 * every card and sender sees one shared submission state.
 */
package ru.rennono.inucar.feature.studiowork.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.platform.SoftwareKeyboardController
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import ru.rennono.inucar.feature.account.AppLanguage
import ru.rennono.inucar.feature.studiowork.team.studioInstant

private class ChatItemContent(
    private val items: List<ChatTimelineEntry>,
    private val today: LocalDate?,
    private val language: AppLanguage,
    private val store: StudioChatStore,
    private val dialog: String,
    private val thread: ChatThread,
    private val details: ChatRequestDetails,
    private val side: StudioChatSide,
    private val actions: ChatRoomActions,
    private val coroutineScope: CoroutineScope,
    private val haptic: HapticFeedback,
    private val keyboard: SoftwareKeyboardController?,
    private val appointment: String?,
    private val confirmOffer: MutableState<String?>,
    private val participant: String,
    private val zone: ZoneId,
    private val submitting: MutableState<Boolean>,
    private val submissionFailed: MutableState<Boolean>,
    private val focus: FocusRequester,
) : (LazyItemScope, Int, Composer, Int) -> Unit {

    override operator fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        // index must fall inside the same list the lazy list was sized from, or this lookup
        // throws.
        val entry = items[index]
        when (entry) {
            is ChatTimelineEntry.Day -> ChatDayLabel(entry.date, today!!, language)
            ChatTimelineEntry.Request -> ChatRequestCard(store, dialog, thread, details)
            is ChatTimelineEntry.Message -> {
                val message = entry.message
                // If studioInstant gives null, the chain stays null and orEmpty turns it into "",
                // so the card shows no time instead of failing.
                val timestamp = studioInstant(message.createdAt)
                    ?.atZone(zone)?.toLocalTime()?.let(language::hourMinute).orEmpty()
                // The offer test runs first, so a message that carries an offer is drawn as an
                // offer card even when its id also matches the active booking.
                if (message.offer != null) {
                    // Only the newest offer counts as latest or awaiting booking, and only the
                    // client side gets a booking button.
                    ChatOfferCard(
                        offer = message.offer,
                        timestamp = timestamp,
                        latest = message.id == thread.latestOffer?.id,
                        canBook = side == StudioChatSide.Client,
                        awaitingBooking = actions.requestBooking && message.id == thread.latestOffer?.id,
                        submitting = !submitting.value,
                        onBook = remember(coroutineScope, store, dialog, haptic, message) {
                            // The handler is rebuilt only when one of the keys changes. The state
                            // holders are not keys because the same holders are passed on every
                            // call.
                            BookingMessageAction(
                                message, coroutineScope, submitting, submissionFailed, store, dialog, haptic,
                            )
                        },
                        onReply = remember(keyboard) { FocusAndShowKeyboardAction(focus, keyboard) },
                    )
                } else if (message.id == thread.activeBooking?.id && appointment == null) {
                    // Shown only for the active booking while no appointment text exists. Once
                    // appointment is set, the same message falls through to the bubble branch.
                    // Only the studio side may confirm.
                    ChatBookingCard(
                        time = timestamp,
                        canConfirm = side.isStudio,
                        submitting = actions.confirmBooking && !submitting.value,
                        onConfirm = remember(confirmOffer, message) { ConfirmOfferAction(message, submissionFailed, confirmOffer) },
                    )
                } else {
                    // For example, a confirmed message with appointment set shows that text, while
                    // a confirmed message with appointment null uses chatPreview like any other
                    // message.
                    val preview = if (message.kind == ChatKind.confirmed && appointment != null) {
                        appointment
                    } else {
                        chatPreview(message)
                    }
                    ChatBubble(store, dialog, message, preview, participant, timestamp)
                }
            }
        }
    }
}
