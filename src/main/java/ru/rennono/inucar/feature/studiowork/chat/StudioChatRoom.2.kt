/*
 * Renders one studio chat dialog as a composable: it derives the timeline, title, request details,
 * allowed actions and this dialog's queued outgoing messages from its arguments and passes them,
 * with local UI state, to StudioChatRoomPane. The offer and booking forms are drawn over the pane
 * while their state is set, and both submit through the local queueMessage helper, which calls
 * store.queueMessage in a coroutine and records the outcome in sending and sent. Typing calls
 * store.markRead until one call succeeds. Keyboard insets decide which nested scroll modifier the
 * message list gets.
 */
package ru.rennono.inucar.feature.studiowork.chat

import android.os.Build
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.imeNestedScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.launch
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.account.currentAppLanguage
import ru.rennono.inucar.ui.design.InUCarLayout

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun StudioChatRoom(
    store: StudioChatStore,
    dialog: String,
    thread: ChatThread,
    queue: List<ChatOutgoing>,
    activity: ChatActivity,
    awaitingBooking: Boolean,
    offline: Boolean,
    closeLabel: Int,
    onClose: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Held with remember, not rememberSaveable, so it starts false again whenever this composable
    // re-enters composition.
    var typingSent by remember { mutableStateOf(false) }
    // Each call launches a coroutine; markRead is attempted only while typingSent is false, and a
    // failure leaves it false so the next keystroke retries. Calls launched before the first
    // success completes can each reach markRead.
    val onTyping: () -> Unit = remember(scope, store, dialog) {
        {
            scope.launch {
                if (!typingSent) {
                    runCatching { store.markRead(dialog) }.onSuccess {
                        typingSent = true
                    }
                }
            }
        }
    }
    val failed = dialog in activity.failedDialogs
    val composerFocusRequester = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val haptics = LocalHapticFeedback.current
    val side = store.api.side
    var sending by remember { mutableStateOf(false) }
    var sent by remember { mutableStateOf(false) }
    // Saveable, so an open offer form survives configuration changes.
    var offerForm by rememberSaveable { mutableStateOf(false) }
    // Non-null means the booking form is open for that request; null means it is closed.
    var bookingRequest by rememberSaveable { mutableStateOf<String?>(null) }
    // Set by the pane through onComposerFocusLift and read below to choose the list's scroll
    // modifier.
    var composerFocusLift by remember { mutableStateOf(false) }
    val keyboardVisible = WindowInsets.isImeVisible
    // Hides the keyboard when the user drags the list downwards.
    val imeScrollConnection = remember(focusManager, keyboardController) {
        object : NestedScrollConnection {
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                // Only user-driven drags with positive y trigger this, and returning Offset.Zero
                // consumes nothing, so the list still scrolls.
                if (source == NestedScrollSource.UserInput && available.y > 0f) {
                    keyboardController?.hide()
                    focusManager.clearFocus()
                }
                return Offset.Zero
            }
        }
    }
    // A nested scroll modifier is applied only while the composer lift is on and the keyboard is
    // showing. On API 30 and above imeNestedScroll is used; older devices fall back to the
    // connection above, which only hides the keyboard.
    val imeScrollModifier = if (composerFocusLift && keyboardVisible) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Modifier.imeNestedScroll()
        } else {
            Modifier.nestedScroll(imeScrollConnection)
        }
    } else {
        Modifier
    }
    // Remembered on queue and dialog so the filtered list keeps its identity and the remember for
    // playbackIds stays valid between recompositions.
    val queuedForThisChat = remember(queue, dialog) {
        queue.filter { outgoing -> outgoing.dialogId == dialog }
    }
    val actions = chatRoomActions(side, thread, queuedForThisChat, awaitingBooking)
    val zone = ZoneId.systemDefault()
    val language = currentAppLanguage()
    val timeline = remember(thread, zone) { chatTimeline(thread, zone) }
    val details = remember(thread.request.details) { chatRequestDetails(thread.request.details) }
    val title = chatTitle(thread.summary, side)
    val timelineToday = LocalDate.now(zone)
    // With an appointment date this gives the confirmed string, a dot, and the date formatted with
    // the "yMMMd" skeleton in the app language's locale; without one it is null.
    val timelineBookedLabel = timeline.appointment?.let { date ->
        "${stringResource(R.string.w2_chat_confirmed)} · ${
            chatDateFormatter(language.formatLocale, "yMMMd").format(date)
        }"
    }
    // True after a successful send while neither form is open, or whenever activity.savingFailed
    // is set. Example: sent=true, offerForm=false, bookingRequest=null gives true; opening the
    // offer form makes it false.
    val hasOffer = (
        sent &&
            !offerForm &&
            bookingRequest == null
        ) ||
        activity.savingFailed
    val playbackIds = remember(queuedForThisChat) { queuedForThisChat.mapTo(mutableSetOf()) { item -> item.id } }

    // sending is set before the launch so the UI shows progress at once. When the store returns,
    // the result becomes sent, a successful queue plays a long-press haptic, and onSent receives
    // the same Boolean.
    fun queueMessage(message: ChatNewMessage, onSent: (Boolean) -> Unit) {
        sending = true
        scope.launch {
            val queued = store.queueMessage(dialog, message)
            sending = false
            sent = queued
            if (queued) {
                haptics.performHapticFeedback(HapticFeedbackType.LongPress)
            }
            onSent(queued)
        }
    }

    // Caps the content width and pads for the keyboard so the pane sits above it.
    BoxWithConstraints(
        Modifier
            .widthIn(max = InUCarLayout.contentMaxWidth)
            .fillMaxSize()
            .imePadding(),
    ) {
        StudioChatRoomPane(
            store = store,
            dialogId = dialog,
            failed = failed,
            timeline = timeline,
            queuedForThisChat = queuedForThisChat,
            thread = thread,
            playbackIds = playbackIds,
            title = title,
            details = details,
            side = side,
            closeLabel = closeLabel,
            onClose = onClose,
            actions = actions,
            composerFocusLift = composerFocusLift,
            onComposerFocusLift = { composerFocusLift = it },
            composerFocusRequester = composerFocusRequester,
            offline = offline,
            bookedLabel = timelineBookedLabel,
            hasOffer = hasOffer,
            sending = sending,
            sent = sent,
            typingSent = typingSent,
            listModifier = imeScrollModifier,
            activity = activity,
            language = language,
            zone = zone,
            timelineToday = timelineToday,
            onHideKeyboard = { keyboardController?.hide() },
            onTyping = onTyping,
            onSendMessage = { message, done -> queueMessage(message, done) },
            onOpenOffer = { offerForm = true },
            onOpenBooking = { bookingRequest = it },
        )
    }
    if (offerForm) {
        StudioChatOfferForm(
            sending,
            activity.savingFailed,
            {
                // Dismissing clears sent, so hasOffer stays false unless savingFailed is set.
                offerForm = false
                sent = false
            },
            { message ->
                if (actions.makeOffer) {
                    // The form closes only after a successful queue, which keeps the user's input
                    // when sending fails. If makeOffer is not allowed, the form just closes
                    // without sending.
                    queueMessage(message) { queued ->
                        if (queued) {
                            offerForm = false
                        }
                    }
                } else {
                    offerForm = false
                }
            },
        )
    }
    bookingRequest?.let { request ->
        StudioChatBookingForm(
            sending,
            activity.savingFailed,
            {
                // Dismissing closes the form and clears sent.
                bookingRequest = null
                sent = false
            },
            { note ->
                if (actions.confirmBooking) {
                    // Builds the booking message from the thread, the stored request and the
                    // user's note, and closes the form only if it was queued. Without
                    // confirmBooking it closes without sending.
                    queueMessage(bookingMessage(thread, request, note)) { queued ->
                        if (queued) {
                            bookingRequest = null
                        }
                    }
                } else {
                    bookingRequest = null
                }
            },
        )
    }
}
