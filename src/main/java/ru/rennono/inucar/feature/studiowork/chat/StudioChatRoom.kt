package ru.rennono.inucar.feature.studiowork.chat

import android.text.format.DateFormat
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.account.AppLanguage
import ru.rennono.inucar.feature.studiowork.team.studioInstant
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateAction
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarType

// Height of the chat viewport in its short form.
private val ShortChatViewport = 340.dp

/** The room's layout: header, the timeline list with its notices, and the composer. */
@Composable
internal fun BoxWithConstraintsScope.StudioChatRoomPane(
    store: StudioChatStore,
    dialogId: String,
    failed: Boolean,
    timeline: ChatTimeline,
    queuedForThisChat: List<ChatOutgoing>,
    thread: ChatThread,
    playbackIds: Set<String>,
    title: String,
    details: ChatRequestDetails,
    side: StudioChatSide,
    closeLabel: Int,
    onClose: () -> Unit,
    actions: ChatRoomActions,
    composerFocusLift: Boolean,
    onComposerFocusLift: (Boolean) -> Unit,
    composerFocusRequester: FocusRequester,
    offline: Boolean,
    bookedLabel: String?,
    hasOffer: Boolean,
    sending: Boolean,
    sent: Boolean,
    typingSent: Boolean,
    listModifier: Modifier,
    activity: ChatActivity,
    language: AppLanguage,
    zone: ZoneId,
    timelineToday: LocalDate,
    onHideKeyboard: () -> Unit,
    onTyping: () -> Unit,
    onSendMessage: (ChatNewMessage, (Boolean) -> Unit) -> Unit,
    onOpenOffer: () -> Unit,
    onOpenBooking: (String) -> Unit,
) {
    val compact = maxHeight < ShortChatViewport
    val scope = rememberCoroutineScope()
    val haptics = LocalHapticFeedback.current
    val keyboard = LocalSoftwareKeyboardController.current
    val listState = rememberLazyListState()
    val submitting = remember(dialogId) { mutableStateOf(false) }
    val submissionFailed = remember(dialogId) { mutableStateOf(false) }
    // A booking picked for confirmation opens the booking form of the room.
    val pendingOffer = remember(dialogId) { mutableStateOf<String?>(null) }
    val openBooking = rememberUpdatedState(onOpenBooking)
    LaunchedEffect(pendingOffer.value) {
        pendingOffer.value?.let { offer ->
            pendingOffer.value = null
            openBooking.value(offer)
        }
    }
    // New messages, new queued items and a focused composer keep the newest entry in view.
    val tail = rememberUpdatedState(timeline.tail?.sequence ?: -1L)
    val queuedIds = rememberUpdatedState(playbackIds)
    val focused = rememberUpdatedState(composerFocusLift)
    val bottom = rememberUpdatedState(maxOf(listState.layoutInfo.totalItemsCount - 1, 0))
    LaunchedEffect(listState) {
        ChatScrollEffect(listState, tail, queuedIds, focused, bottom).run(this)
    }
    Column(Modifier.fillMaxSize()) {
        ChatRoomHeader(
            participant = title,
            subtitle = thread.summary.vehicle,
            side = side,
            closeLabel = closeLabel,
            onClose = onClose,
            canOffer = actions.makeOffer,
            enabled = !sending && !offline,
            compact = compact,
            onOffer = onOpenOffer,
        )
        Box(Modifier.weight(1f).fillMaxWidth()) {
            chatRoomContent(
                modifier = listModifier,
                state = listState,
                thread = thread,
                timeline = timeline,
                appointmentText = bookedLabel,
                queued = queuedForThisChat,
                saveFailed = activity.savingFailed || submissionFailed.value,
                staleVisible = failed,
                hasNotices = activity.savingFailed || submissionFailed.value || failed,
                side = side,
                scope = scope,
                model = store,
                actions = actions,
                activity = activity,
                loadingKey = dialogId,
                haptics = haptics,
                textKeyboard = keyboard,
                timeZone = zone,
                now = timelineToday,
                language = language,
                requestDetails = details,
                participant = title,
                submitting = submitting,
                submissionFailed = submissionFailed,
                pendingOffer = pendingOffer,
                focus = composerFocusRequester,
                onStaleAction = { scope.launch { store.refreshThread(dialogId, force = true) } },
                isOffline = offline,
            )
        }
        ChatComposer(
            focus = composerFocusRequester,
            onFocus = { isFocused ->
                onComposerFocusLift(isFocused)
                // Opening the composer counts as reading the dialog.
                if (isFocused && !typingSent) onTyping()
            },
            submitting = sending || submitting.value,
            failed = activity.savingFailed && !hasOffer,
            stale = failed,
            offline = offline,
            inputHeight = if (compact) InUCarLayout.minimumTarget * 2 else Dp.Unspecified,
            onRefresh = { scope.launch { store.refreshThread(dialogId, force = true) } },
            send = onSendMessage,
        )
    }
}

/** One entry of the room's timeline: a day label, the request card, an offer, a booking or a bubble. */
@Composable
internal fun timelineEntry(
    entry: ChatTimelineEntry,
    now: LocalDate,
    language: AppLanguage,
    model: StudioChatStore,
    loadingKey: String?,
    thread: ChatThread,
    requestDetails: ChatRequestDetails,
    side: StudioChatSide,
    actions: ChatRoomActions,
    scope: CoroutineScope,
    haptics: HapticFeedback,
    textKeyboard: SoftwareKeyboardController?,
    timeZone: ZoneId,
    participant: String,
    submitting: MutableState<Boolean>,
    submissionFailed: MutableState<Boolean>,
    pendingOffer: MutableState<String?>,
    focus: FocusRequester,
    appointmentText: String?,
) {
    val dialog = loadingKey ?: thread.summary.id
    when (entry) {
        is ChatTimelineEntry.Day -> ChatDayLabel(entry.date, now, language)
        ChatTimelineEntry.Request -> ChatRequestCard(model, dialog, thread, requestDetails)
        is ChatTimelineEntry.Message -> {
            val message = entry.message
            // Empty when the time can't be read; otherwise hour and minute in the zone.
            val timestamp = studioInstant(message.createdAt)
                ?.atZone(timeZone)?.toLocalTime()?.let(language::hourMinute).orEmpty()
            val offer = message.offer
            if (offer != null) {
                // Only the thread's latest offer is marked latest, and only that offer can be booked.
                val latest = message.id == thread.latestOffer?.id
                ChatOfferCard(
                    offer = offer,
                    time = timestamp,
                    latest = latest,
                    client = side == StudioChatSide.Client,
                    canBook = actions.requestBooking && latest,
                    enabled = !submitting.value,
                    onBook = {
                        queueMessage(
                            scope, submitting, submissionFailed, model, dialog, haptics,
                            ChatNewMessage(kind = ChatKind.booking, offerId = message.id),
                        )
                    },
                    onQuestion = {
                        focus.requestFocus()
                        textKeyboard?.show()
                    },
                )
            } else if (message.id == thread.activeBooking?.id && appointmentText == null) {
                // Only the studio side confirms the active booking; it picks the day in the booking form.
                ChatBookingCard(
                    time = timestamp,
                    isStudio = side.isStudio,
                    canConfirm = actions.confirmBooking && !submitting.value,
                    onConfirm = {
                        submissionFailed.value = false
                        pendingOffer.value = message.offerId
                    },
                )
            } else {
                // A confirmed message shows the appointment text instead of its preview when there is one.
                val preview = if (message.kind == ChatKind.confirmed && appointmentText != null) {
                    appointmentText
                } else {
                    chatPreview(message)
                }
                ChatBubble(model, dialog, message, preview, participant, timestamp)
            }
        }
    }
}

/** A queued outgoing item of the room. */
@Composable
internal fun queuedEntry(item: ChatOutgoing, model: StudioChatStore, activity: ChatActivity) {
    ChatQueueRow(model, item, activity.sending)
}

/**
 * Queues [message] for [dialog]: one send at a time; a failed enqueue is remembered in
 * [submissionFailed]; a queued message is delivered at once.
 */
internal fun queueMessage(
    scope: CoroutineScope,
    submitting: MutableState<Boolean>,
    submissionFailed: MutableState<Boolean>,
    store: StudioChatStore,
    dialog: String?,
    haptic: HapticFeedback,
    message: ChatNewMessage,
    onResult: (Boolean) -> Unit = {},
) {
    if (submitting.value || dialog == null) return
    submitting.value = true
    submissionFailed.value = false
    scope.launch {
        val queued = try {
            store.queueMessage(dialog, message)
        } finally {
            submitting.value = false
        }
        submissionFailed.value = !queued
        onResult(queued)
        if (!queued) return@launch
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        store.flush()
        store.refreshThread(dialog)
    }
}

/** The name the other side goes by: the studio for a client; the client (or the car) for a studio. */
internal fun chatTitle(summary: ChatSummary, side: StudioChatSide): String =
    if (side.isStudio) summary.clientName?.takeIf(String::isNotBlank) ?: summary.vehicle else summary.studioName

/** A date format for [skeleton] in [locale] ("yMMMd" gives "5 мая 2025 г."). */
internal fun chatDateFormatter(locale: Locale, skeleton: String): DateTimeFormatter =
    DateTimeFormatter.ofPattern(DateFormat.getBestDateTimePattern(locale, skeleton), locale)

/** The text a bubble shows for [message]. */
@Composable
internal fun chatPreview(message: ChatMessage): String =
    message.text?.takeIf(String::isNotBlank) ?: when (message.kind) {
        ChatKind.message -> if (message.photoId != null) stringResource(R.string.w2_chat_photo) else ""
        else -> stringResource(message.kind.title)
    }

/** The studio's confirmation of the booking of [offerId] for [day] (yyyy-MM-dd). */
internal fun bookingMessage(thread: ChatThread, offerId: String, day: String): ChatNewMessage =
    ChatNewMessage(kind = ChatKind.confirmed, offerId = thread.activeBooking?.offerId ?: offerId, day = day)

@Composable
internal fun ChatParticipant(
    participant: String,
    subtitle: String,
    modifier: Modifier,
    maxLines: Int,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs),
    ) {
        // maxLines applies to the heading and to the subtitle separately.
        Text(
            participant,
            style = InUCarType.heading,
            maxLines = maxLines,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.semantics { heading() },
        )
        // Skipping an empty subtitle avoids a blank line and its extra spacing under the heading.
        if (subtitle.isNotEmpty()) {
            Text(
                subtitle,
                style = InUCarType.support,
                color = InUCarPalette.secondaryText,
                maxLines = maxLines,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

@Composable
internal fun ChatDayLabel(
    day: LocalDate,
    today: LocalDate,
    language: AppLanguage,
) {
    // LocalDate.MIN marks an entry without a day
    if (day == LocalDate.MIN) return
    // `when` compares by equality, so only today's exact date and the day before get relative
    // labels. Any other day, including a future one, gets the long date in the chosen language.
    val label = when (day) {
        today -> stringResource(R.string.w2_chat_today)
        today.minusDays(1) -> stringResource(R.string.w2_chat_yesterday)
        else -> language.longDate(day)
    }
    ChatStamp(
        label,
        modifier = Modifier
            .semantics { heading() }
            .background(InUCarPalette.raised, CircleShape)
            .padding(horizontal = InUCarSpacing.m, vertical = InUCarSpacing.xs),
    )
}

@Composable
internal fun ChatRequestCard(
    store: StudioChatStore,
    dialog: String,
    thread: ChatThread,
    details: ChatRequestDetails,
) {
    InUCarCard {
        Column(
            verticalArrangement = Arrangement.spacedBy(InUCarSpacing.m)
        ) {
            ChatHeading(R.string.w2_chat_request)
            val beforePhotoId = thread.request.beforePhotoId
            val afterPhotoId = thread.request.afterPhotoId
            // The before photo always comes first. Missing ids are dropped, and with none, no
            // photo block is drawn.
            val photos = listOfNotNull(
                beforePhotoId?.let { Pair(it, R.string.w2_chat_before) },
                afterPhotoId?.let { Pair(it, R.string.w2_chat_after) }
            )
            if (photos.isNotEmpty()) {
                // Large font scales stack the photos instead of placing them side by side.
                val photoInColumn = LocalDensity.current.fontScale >= InUCarLayout.verticalFontScale
                if (photoInColumn) {
                    Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
                        for ((photoId, label) in photos) {
                            ChatPhoto(store, dialog, photoId, label, thumbnail = true)
                        }
                    }
                } else {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
                        verticalAlignment = Alignment.Top
                    ) {
                        for ((photoId, label) in photos) {
                            // Equal weights split the row evenly. A single photo takes the full
                            // width.
                            ChatPhoto(store, dialog, photoId, label, Modifier.weight(1f), thumbnail = true)
                        }
                    }
                }
            }
            val unspecified = stringResource(R.string.w2_chat_unspecified)
            ChatFact(stringResource(R.string.w2_chat_car), thread.summary.vehicle, R.drawable.ic_vehicle)
            ChatSeparator()
            // Film and zones always appear, falling back to the unspecified label. Other details,
            // the comment and the phone are hidden when absent.
            ChatFact(stringResource(R.string.w2_chat_film), details.film ?: unspecified, null)
            ChatSeparator()
            ChatFact(stringResource(R.string.w2_chat_zones), details.zones ?: unspecified, null)
            // Each separator goes before its fact, so no divider trails the last row.
            for (detail in details.other) {
                ChatSeparator()
                ChatFact(detail.title, detail.value, null)
            }
            // A blank comment is treated the same as no comment.
            val comment = thread.request.comment?.takeIf { it.isNotBlank() }
            if (comment != null) {
                ChatSeparator()
                ChatFact(stringResource(R.string.w2_chat_comment), comment, null)
            }
            val phone = thread.request.phone
            if (phone != null) {
                ChatSeparator()
                ChatFact(stringResource(R.string.w2_chat_phone), phone, null)
            }
        }
    }
}

@Composable
internal fun ChatSeparator() {
    HorizontalDivider(
        color = InUCarPalette.separator
    )
}

/** A queued outgoing item: its text, whether it is being sent or failed, and retry/discard for a failed one. */
@Composable
internal fun ChatQueueRow(store: StudioChatStore, item: ChatOutgoing, sending: String?) {
    val scope = rememberCoroutineScope()
    val message = item.message
    val text = message?.text?.takeIf(String::isNotBlank)
        ?: message?.kind?.let { stringResource(it.title) }
        ?: item.request?.vehicle.orEmpty()
    Column(
        Modifier.fillMaxWidth().padding(start = InUCarSpacing.xxxl).testTag("studio-chat-queued"),
        verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs),
        horizontalAlignment = Alignment.End,
    ) {
        Text(text, style = InUCarType.body, color = InUCarPalette.secondaryText)
        when {
            item.failed -> Row(horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
                InUCarButton(stringResource(R.string.w2_chat_retry), { scope.launch { retryQueueItem(store, item) } }, style = InUCarButtonStyle.Text)
                InUCarButton(stringResource(R.string.w2_chat_discard), { scope.launch { discardQueuedItem(store, item) } }, style = InUCarButtonStyle.Text)
            }
            else -> ChatStamp(stringResource(if (sending == item.id) R.string.swb_chat_sending else R.string.w2_chat_queued))
        }
    }
}

/** One dialog of the inbox: the other side, the car, the last message and the unread count. */
@Composable
internal fun ChatDialogRow(summary: ChatSummary, side: StudioChatSide, onOpen: () -> Unit) {
    val title = chatTitle(summary, side)
    InUCarCard(Modifier.fillMaxWidth().clickable(onClick = onOpen).testTag("studio-chat-dialog")) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ChatAvatar(title, side)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs)) {
                ChatParticipant(title, summary.vehicle.takeIf { it != title }.orEmpty(), Modifier, 1)
                Text(
                    chatPreview(summary.lastMessage),
                    style = InUCarType.support,
                    color = InUCarPalette.secondaryText,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            if (summary.unread > 0) {
                Text(
                    summary.unread.toString(),
                    Modifier.background(InUCarPalette.gold, CircleShape).padding(horizontal = InUCarSpacing.s),
                    color = InUCarPalette.onAccent,
                    style = InUCarType.label,
                )
            }
        }
    }
}

/** A notice inside the chat: an error, an offline or stale state, with an optional retry. */
@Composable
internal fun ChatNotice(kind: InUCarStateKind, textRes: Int, action: (() -> Unit)? = null) {
    InUCarState(
        kind = kind,
        title = stringResource(textRes),
        action = action?.let { InUCarStateAction(stringResource(R.string.w2_chat_retry), it) },
    )
}

/** The top bar of chat forms and the photo view: a close button and the title. */
@Composable
internal fun ChatToolbar(title: Int, closeLabel: Int, onClose: () -> Unit, enabled: Boolean = true) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = InUCarSpacing.s),
        horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        InUCarButton(stringResource(closeLabel), onClose, style = InUCarButtonStyle.Text, enabled = enabled)
        Text(
            stringResource(title),
            Modifier.weight(1f).semantics { heading() },
            style = InUCarType.heading,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** A small secondary line: a time, a day or a status. */
@Composable
internal fun ChatStamp(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier, style = InUCarType.label, color = InUCarPalette.secondaryText)
}

@Composable
internal fun ChatHeading(title: Int) {
    Text(stringResource(title), Modifier.semantics { heading() }, style = InUCarType.heading)
}

/** The first letter of the other side in a circle; studios on gold, clients on graphite. */
@Composable
internal fun ChatAvatar(name: String, side: StudioChatSide) {
    val studio = !side.isStudio
    Box(
        Modifier
            .size(InUCarLayout.minimumTarget)
            .background(if (studio) InUCarPalette.gold else InUCarPalette.raised, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            name.trim().take(1).uppercase(),
            style = InUCarType.heading,
            color = if (studio) InUCarPalette.onAccent else InUCarPalette.primaryText,
        )
    }
}
