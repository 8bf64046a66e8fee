/*
 * Shows the chat room for one dialog picked from a request and connects a StudioChatStore to a
 * header, a pull-to-refresh message list and a composer. The store's cached thread is preferred
 * over the request's copy, so refreshed data replaces what the request carried. Local Compose
 * state tracks whether a send is in flight, whether it failed and whether a refresh is running. On
 * entry the dialog is marked read and force-refreshed, and a long-running scroll effect follows
 * the timeline tail. On short viewports the composer's height is capped and the draft and offer
 * rows move into the list.
 */
package ru.rennono.inucar.feature.studiowork.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.launch

import org.koin.compose.koinInject

import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarLayout

/**
 * Available height below which the room switches to its compact layout.
 */
private val ShortChatViewport = 340.dp

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StudioChatRoom(
    request: ChatRequestView,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    actions: ChatRoomActions = ChatRoomActions(),
    store: StudioChatStore = koinInject(),
) {
    // Prefers the thread whose summary requestId matches the request and falls back to the first
    // thread in the list.
    val sourceThread = request.threads.firstOrNull { it.summary.requestId == request.requestId }
        ?: request.threads.firstOrNull()
    // With no threads, or a thread whose summary id is null, the composable returns early and
    // draws nothing.
    val dialog = sourceThread?.summary?.id ?: return
    // The store's copy reflects later refreshes, and the request's thread is used only until the
    // store holds this dialog.
    val thread = store.threads[dialog] ?: sourceThread
    val scope = rememberCoroutineScope()
    val feedback = LocalHapticFeedback.current
    var submitting by remember { mutableStateOf(false) }
    var submissionFailed by remember { mutableStateOf(false) }
    var refreshing by remember { mutableStateOf(false) }
    // Keyed on scope, store and dialog so the same lambda is reused across recompositions, and the
    // finally clears the spinner even if refreshThread throws or the coroutine is cancelled.
    val refresh: () -> Unit = remember(scope, store, dialog) {
        {
            scope.launch {
                refreshing = true
                try {
                    store.refreshThread(dialog)
                } finally {
                    refreshing = false
                }
            }
        }
    }

    // Calls made while a send is in flight are ignored, so a double tap enqueues once and done is
    // not called for the ignored tap. If enqueue throws, submitting is still reset, but
    // submissionFailed stays false and done is skipped.
    fun queueMessage(msg: ChatNewMessage, done: (Boolean) -> Unit = {}) {
        if (!submitting) {
            submitting = true
            submissionFailed = false
            scope.launch {
                val enqueued =
                    try {
                        store.enqueue(ChatOutgoing(dialog, msg))
                    } finally {
                        submitting = false
                    }
                // Only a successful enqueue goes on to haptic feedback, then flush, then refresh,
                // so the refresh runs after the queued message has been pushed.
                submissionFailed = !enqueued
                done(enqueued)
                if (!enqueued) return@launch
                feedback.performHapticFeedback(HapticFeedbackType.Confirm)
                store.flush()
                store.refreshThread(dialog)
            }
        }
    }

    // Runs once per dialog: the dialog is marked read first, then its thread is force-refreshed.
    LaunchedEffect(dialog) {
        store.markRead(dialog)
        store.refreshThread(dialog, force = true)
    }

    // Saved per dialog so the keyboard request survives configuration changes, and the header's
    // onReopen sets it.
    var openKeyboard by rememberSaveable(dialog) { mutableStateOf(false) }
    var composerFocused by remember { mutableStateOf(false) }
    // Shows the loading state only while the thread has no messages and either this dialog is
    // loading or the source is not Live, so cached messages are shown instead of a spinner.
    val isLoading =
        (store.loadingIds.contains(dialog) || store.sourceState != StudioChatSourceState.Live) &&
            thread.messages.isEmpty()
    val activity = buildChatActivity(thread.messages)
    val date = rememberChatToday()
    val language = LocalAppearance.current.language
    val id = LocalChatZone.current
    val message = composeString(R.string.akc_music_got)
    val system = androidx.compose.ui.platform.LocalSoftwareKeyboardController.current
    // The draft is saved per dialog, so each dialog keeps its own unsent text.
    val draft = rememberSaveable(dialog) { mutableStateOf("") }
    val hasDraft = draft.value.isNotBlank()
    val hasOffer = !thread.summary.offerAmount.isNullOrBlank()
    val timeline = activity.timeline
    val media = activity.media
    val seenIds = store.bubbleSeq
    val title = actions.title
    val details = request.details
    val side = thread.summary.side
    val unreadCount = thread.summary.unreadCount
    val inputRequester = remember { FocusRequester() }
    InUCarScreen(
        title = actions.title,
        onBack = onBack,
        modifier = Modifier.testTag("chat_room"),
        bottomBar = null,
    ) {
            BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
                // For example, a maxHeight of 300dp is under 340dp, so the layout is compact.
                val compact = maxHeight < ShortChatViewport
                // In compact mode, a draft or offer takes one extra list row, and the composer
                // receives those flags only when not compact, so each row appears in exactly one
                // place.
                val extraRow = if (compact && (hasDraft || hasOffer)) 1 else 0
                // For example, 10 entries, 2 media, an older-messages row, a notice and an extra
                // row give 15. The count is passed as the initial first visible index, so the list
                // opens at its end.
                val itemCount = timeline.entries.size +
                    media.size +
                    (if (thread.hasOlder) 1 else 0) +
                    (if (timeline.showAppointmentNotice) 1 else 0) +
                    extraRow
                val listState = rememberLazyListState(itemCount)
                // Updated-state holders let the scroll effect, keyed only on listState, read
                // current values without restarting.
                val itemCountState = rememberUpdatedState(itemCount)
                val tail = timeline.tail
                val tailSequenceState = rememberUpdatedState(tail?.sequence)
                val seenIdsState = rememberUpdatedState(seenIds)
                LaunchedEffect(listState) {
                    studioChatRoomScroll(
                        listState,
                        tailSequenceState,
                        seenIdsState,
                        { composerFocused },
                        itemCountState,
                    )
                }
                // When compact, the composer gets at least primaryTarget and otherwise a third of
                // the height, for example 300dp gives 100dp unless primaryTarget is larger.
                // Otherwise its height is not capped.
                val maxComposerHeight =
                    if (compact) {
                        maxOf(InUCarLayout.primaryTarget, maxHeight / 3)
                    } else {
                        Dp.Unspecified
                    }
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Null and blank parts are dropped, so only a vehicle gives just that text,
                    // and neither part gives an empty subtitle.
                    val subtitle =
                        listOfNotNull(thread.summary.vehicle, details.film)
                            .filter { it.isNotBlank() }
                            .joinToString(" · ")
                    // Sending from the header is disabled during a submission, and onReopen clears
                    // the error and asks for the keyboard.
                    ChatRoomHeader(
                        title = title,
                        subtitle = subtitle,
                        side = side,
                        unreadCount = unreadCount,
                        onBack = onBack,
                        makeOffer = actions.makeOffer,
                        canSend = !submitting,
                        compact = compact,
                        onReopen = {
                            submissionFailed = false
                            openKeyboard = true
                        },
                    )
                    // Weight 1 gives the list all the space between the header and the composer.
                    PullToRefreshBox(
                        isRefreshing = refreshing,
                        onRefresh = refresh,
                        modifier = Modifier.weight(1f).fillMaxWidth(),
                    ) {
                        studioChatRoomPullContent(
                            modifier = modifier,
                            listState = listState,
                            thread = thread,
                            scope = scope,
                            store = store,
                            dialog = dialog,
                            activity = activity,
                            timeline = timeline,
                            chatDate = date,
                            language = language,
                            details = details,
                            chatZone = id,
                            side = side,
                            actions = actions,
                            haptic = feedback,
                            keyboards = system,
                            message = message,
                            draft = draft,
                            title = title,
                            msgs = media,
                            reserveActionRows = extraRow != 0,
                            offer = hasDraft,
                            composerOffer = hasOffer,
                            isLoading = isLoading,
                            onRefresh = refresh,
                            sending = submitting,
                            submissionFailed = submissionFailed,
                            inputRequester = inputRequester,
                        )
                    }
                    // The focus callback feeds composerFocused, which the scroll effect reads
                    // through its lambda, and queueMessage is the send handler, so the guard
                    // against double sends applies here too.
                    ChatComposer(
                        inputRequester,
                        { composerFocused = it },
                        submitting,
                        hasDraft && !compact,
                        hasOffer && !compact,
                        isLoading,
                        maxComposerHeight,
                        refresh,
                        ::queueMessage,
                    )
                }
            }
    }
}
