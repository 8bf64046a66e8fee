/*
 * Builds the chat room's scrolling list and confirms a picked booking day. chatRoomContent places
 * its items in a LazyColumn in a fixed order, each under a stable key. It hands each timeline
 * entry to timelineEntry and each queued message to queuedEntry, passing down the shared
 * submitting, submissionFailed and pendingOffer states. confirmBookingDay sends a confirmed
 * message through queueMessage and clears pendingOffer once it is delivered, or at once when the
 * offer no longer applies.
 */
package ru.rennono.inucar.feature.studiowork.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.account.AppLanguage
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarType

// Scrollable chat list body: the earlier-messages button, the timeline entries, the
// appointment notice, the queued outgoing messages, the notices and the bottom item.
@Suppress("LongParameterList")
@Composable
internal fun BoxScope.chatRoomContent(
    modifier: Modifier,
    state: LazyListState,
    thread: ChatThread,
    timeline: ChatTimeline,
    appointmentText: String?,
    queued: List<ChatOutgoing>,
    saveFailed: Boolean,
    staleVisible: Boolean,
    hasNotices: Boolean,
    side: StudioChatSide,
    scope: CoroutineScope,
    model: StudioChatStore,
    actions: ChatRoomActions,
    activity: ChatActivity,
    loadingKey: String?,
    haptics: HapticFeedback,
    textKeyboard: SoftwareKeyboardController?,
    timeZone: ZoneId,
    now: LocalDate,
    language: AppLanguage,
    requestDetails: ChatRequestDetails,
    participant: String,
    submitting: MutableState<Boolean>,
    submissionFailed: MutableState<Boolean>,
    pendingOffer: MutableState<String?>,
    focus: FocusRequester,
    onStaleAction: () -> Unit,
    isOffline: Boolean,
) {
    // The caller's modifier is chained after fillMaxSize, so its constraints apply on top of the
    // full-size fill. The padding is pageInset horizontally and m vertically.
    LazyColumn(
        modifier = Modifier.fillMaxSize().then(modifier),
        state = state,
        contentPadding = PaddingValues(InUCarSpacing.pageInset, InUCarSpacing.m),
        verticalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (thread.hasOlder) {
            // Launched on the passed scope, so the click handler returns before loading finishes.
            val onOlder: () -> Unit = {
                scope.launch {
                    model.loadOlder(loadingKey)
                }
            }
            item(key = "older") {
                // The button is disabled while activity.loadingDialog equals this room's
                // loadingKey. When both are null they also compare equal, so the button is
                // disabled then too.
                InUCarButton(
                    text = stringResource(R.string.w2_chat_earlier_messages),
                    onClick = onOlder,
                    style = InUCarButtonStyle.Secondary,
                    enabled = !(activity.loadingDialog == loadingKey),
                )
            }
        }

        // Keys come from each entry's own key, so Compose keeps item state when older messages are
        // inserted above. These keys must not clash with the fixed keys "older", "appointment",
        // "notices" and "bottom" or with the "queue-" keys.
        items(
            count = timeline.entries.size,
            key = { index -> timeline.entries[index].key },
        ) { index ->
            timelineEntry(
                entry = timeline.entries[index],
                now = now,
                language = language,
                model = model,
                loadingKey = loadingKey,
                thread = thread,
                requestDetails = requestDetails,
                side = side,
                actions = actions,
                scope = scope,
                haptics = haptics,
                textKeyboard = textKeyboard,
                timeZone = timeZone,
                participant = participant,
                submitting = submitting,
                submissionFailed = submissionFailed,
                pendingOffer = pendingOffer,
                focus = focus,
                appointmentText = appointmentText,
            )
        }

        // The appointment card follows the timeline only when the timeline asks for it and the
        // text is non-null.
        if (timeline.showAppointmentNotice && appointmentText != null) {
            item(key = "appointment") {
                InUCarCard(Modifier.fillMaxWidth()) {
                    Text(appointmentText, style = InUCarType.heading)
                }
            }
        }

        // The "queue-" prefix keeps queued ids apart from timeline keys. For example, id 7 becomes
        // "queue-7".
        items(
            count = queued.size,
            key = { index -> "queue-${queued[index].id}" },
        ) { index ->
            queuedEntry(queued[index], model, activity)
        }

        // hasNotices is checked on its own, so if it is true while saveFailed and staleVisible are
        // both false, an empty column item is still emitted.
        if (hasNotices) {
            item(key = "notices") {
                Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs)) {
                    if (saveFailed) {
                        ChatNotice(
                            kind = InUCarStateKind.Error,
                            textRes = R.string.w2_chat_save_failed,
                        )
                    }
                    // The stale notice's kind changes with isOffline, and its action runs
                    // onStaleAction.
                    if (staleVisible) {
                        ChatNotice(
                            kind = staleChatState(isOffline),
                            textRes = R.string.w2_chat_stale,
                            action = onStaleAction,
                        )
                    }
                }
            }
        }

        // Always the last item. It adds an xs gap below the final entry on top of the list's
        // spacing and padding.
        item(key = "bottom") {
            Spacer(Modifier.height(InUCarSpacing.xs))
        }
    }
}

// Sends the booking confirmation for the picked day when the offer is still the active booking.
private fun confirmBookingDay(
    actions: ChatRoomActions,
    bookingOffer: String?,
    thread: ChatThread,
    pendingOffer: MutableState<String?>,
    scope: CoroutineScope,
    submitting: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    model: StudioChatStore,
    loadingKey: String?,
    haptics: HapticFeedback,
    day: String,
) {
    // A day is confirmed only when the actions allow it and the offer still matches the active
    // booking's offer id. With no active booking the right side is null, so only a null
    // bookingOffer would match.
    if (actions.confirmBooking && bookingOffer == thread.activeBooking?.offerId) {
        queueMessage(
            scope,
            submitting,
            failed,
            model,
            loadingKey,
            haptics,
            ChatNewMessage(
                kind = ChatKind.confirmed,
                offerId = bookingOffer,
                day = day,
            ),
        ) { delivered ->
            if (delivered) {
                // pendingOffer is cleared only when the callback reports delivery. After a failed
                // send the offer stays set.
                pendingOffer.value = null
            }
        }
    } else {
        // Otherwise nothing is sent and the pending offer is dropped straight away.
        pendingOffer.value = null
    }
}
