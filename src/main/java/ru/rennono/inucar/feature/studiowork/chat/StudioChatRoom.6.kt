/*
 * Renders one studio chat thread. If the thread is not Closed and its interaction resolves to
 * Locked, only the interaction panel is shown, centred. Otherwise a lazy list with a request
 * summary card and then the message bubbles sits above the panel. The draft text is held here for
 * each thread and passed down to the panel. Sends go through onSendMessage, which returns whether
 * the message was accepted. The request card lists the before/after photos and the request facts,
 * with dividers between them.
 */
package ru.rennono.inucar.feature.studiowork.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing

@Composable
internal fun StudioChatRoom(
    thread: ChatThread,
    messages: List<ChatMessage>,
    store: StudioChatStore,
    modifier: Modifier = Modifier,
    onStatus: (ChatStatusTarget) -> Unit,
    onSendMessage: (String, ChatMessageKind, ChatQuickReply?) -> Boolean,
    onPhoto: (ChatPhotoTarget) -> Unit
) {
    // Keyed by thread.id, so opening another thread restarts with an empty draft, while the text
    // still survives recreation through rememberSaveable.
    var draft by rememberSaveable(thread.id) { mutableStateOf("") }
    val threadStatus = thread.status
    val interaction = resolveChatInteraction(threadStatus)
    // Both Sending and Finishing count as busy, and the same flag reaches the panel in either
    // layout.
    val busy = threadStatus == ChatThreadStatus.Sending || threadStatus == ChatThreadStatus.Finishing
    // A Closed thread never takes this branch, even when its interaction is Locked, so its history
    // list still shows.
    if (threadStatus != ChatThreadStatus.Closed && interaction is ChatInteraction.Locked) {
        Column(
            modifier = modifier.fillMaxSize().padding(InUCarSpacing.l),
            verticalArrangement = Arrangement.Center
        ) {
            // Here the destructured triple is forwarded and the returned Boolean is discarded, so
            // the draft is not reset by this path.
            ChatInteractionPanel(
                interaction = interaction,
                draft = draft,
                onDraftChange = { draft = it },
                onSend = {
                    val (text, kind, quickReply) = it
                    onSendMessage(text, kind, quickReply)
                },
                onStatus = onStatus,
                onPhoto = onPhoto,
                busy = busy
            )
        }
    } else {
        Column(
            modifier = modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Bottom
        ) {
            // weight(1f) gives the list all the height the panel leaves free, which keeps the
            // panel pinned at the bottom.
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(InUCarSpacing.l),
                verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)
            ) {
                // A fixed key keeps the request card as a stable first item, separate from the
                // message keys.
                item(key = "request") {
                    ChatRequestCard(
                        thread = thread,
                        store = store
                    )
                }
                // Message ids serve as lazy keys, so they must be unique within messages, because
                // LazyColumn rejects duplicate keys.
                items(items = messages, key = { it.id }) { item ->
                    ChatMessageBubble(
                        message = item,
                        store = store,
                        threadId = thread.id
                    )
                }
            }
            ChatInteractionPanel(
                interaction = interaction,
                draft = draft,
                onDraftChange = { draft = it },
                onSend = { (text, kind, quickReply) ->
                    val submitted = onSendMessage(text, kind, quickReply)
                    if (submitted) {
                        // The draft is cleared only on an accepted send, so a rejected send keeps
                        // the typed text for a retry.
                        draft = ""
                    }
                },
                onStatus = onStatus,
                onPhoto = onPhoto,
                busy = busy
            )
        }
    }
}

@Composable
private fun ChatRequestCard(thread: ChatThread, store: StudioChatStore) {
    val request = thread.request
    val details = chatRequestDetails(request)
    InUCarCard {
        Column(
            verticalArrangement = Arrangement.spacedBy(InUCarSpacing.m)
        ) {
            ChatHeading(R.string.w2_chat_request)
            val beforePhotoId = thread.request.beforePhotoId
            val afterPhotoId = thread.request.afterPhotoId
            // listOfNotNull drops absent ids and keeps the before-then-after order. For example,
            // with only afterPhotoId set, the list has one entry labelled with the after string.
            val photos = listOfNotNull(
                beforePhotoId?.let { Pair(it, R.string.w2_chat_before) },
                afterPhotoId?.let { Pair(it, R.string.w2_chat_after) }
            )
            if (photos.isNotEmpty()) {
                // Large font scales stack the photos instead of placing them side by side.
                val photoInColumn = LocalDensity.current.fontScale >= 1.35f
                // At a fontScale of 1.3 the photos stay in a row, while at 1.35 or above they
                // stack.
                if (photoInColumn) {
                    Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
                        for ((photoId, label) in photos) {
                            ChatPhoto(
                                store = store,
                                threadId = thread.id,
                                photoId = photoId,
                                labelRes = label,
                                enabled = true
                            )
                        }
                    }
                } else {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
                        verticalAlignment = Alignment.Top
                    ) {
                        for ((photoId, label) in photos) {
                            // Each photo gets weight(1f), so two photos split the row width evenly
                            // and a single photo takes the whole width.
                            ChatPhoto(store = store, threadId = thread.id, photoId = photoId, labelRes = label, modifier = Modifier.weight(1f), enabled = true)
                        }
                    }
                }
            }
            // Shared fallback text, used for film and zones when chatRequestDetails leaves them
            // null.
            val unspecified = stringResource(R.string.w2_chat_unspecified)
            ChatFact(stringResource(R.string.w2_chat_car), thread.summary.vehicle, R.drawable.ic_vehicle)
            ChatSeparator()
            ChatFact(stringResource(R.string.w2_chat_film), details.film ?: unspecified, null)
            ChatSeparator()
            ChatFact(stringResource(R.string.w2_chat_zones), details.zones ?: unspecified, null)
            // Each extra detail is preceded by its own separator, so dividers only ever appear
            // between facts.
            for (detail in details.other) {
                ChatSeparator()
                ChatFact(detail.title, detail.value, null)
            }
            // A blank comment is treated the same as a missing one, and its row is skipped.
            val comment = thread.request.comment?.takeIf { it.isNotBlank() }
            if (comment != null) {
                ChatSeparator()
                ChatFact(stringResource(R.string.w2_chat_comment), comment, null)
            }
            val phone = thread.request.phone
            // Only null hides the phone row. Unlike the comment, no blank check is applied here.
            if (phone != null) {
                ChatSeparator()
                ChatFact(stringResource(R.string.w2_chat_phone), phone, null)
            }
        }
    }
}

@Composable
private fun ChatSeparator() {
    // All separators in the card share the palette's separator colour.
    HorizontalDivider(
        color = InUCarPalette.separator
    )
}
