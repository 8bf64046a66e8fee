/*
 * Draws one chat message as a bubble with its time stamp underneath. A single flag, whether the
 * message is from the current side of `store.api`, sets the bubble's alignment, side padding,
 * corner shape, colours and spoken speaker name. The screen-reader text is gathered onto the body
 * text, and the stamp is hidden from it. An attached photo, if there is one, is drawn inside the
 * same bubble through `ChatPhoto`, with the store and dialog passed on.
 */
package ru.rennono.inucar.feature.studiowork.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.unit.dp
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarRadius
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType

@Composable
internal fun ChatBubble(
    store: StudioChatStore,
    dialog: String,
    message: ChatMessage,
    body: String,
    participant: String,
    time: String,
) {
    // All layout branches below read this one value, so a message is never drawn half as one side
    // and half as the other.
    val fromYou = message.fromYou(store.api.side)
    val speaker = if (fromYou) stringResource(R.string.w2_chat_you) else participant
    // Speaker, time and body are formatted into one label, so a screen reader hears the whole
    // message as a single item.
    val description = stringResource(R.string.w2_chat_bubble_label, speaker, time, body)
    // The bottom corner on the sender's side stays small and forms the bubble's tail.
    val bubbleShape = RoundedCornerShape(
        topStart = InUCarRadius.card,
        topEnd = InUCarRadius.card,
        bottomEnd = if (fromYou) InUCarSpacing.xs else InUCarRadius.card,
        bottomStart = if (fromYou) InUCarRadius.card else InUCarSpacing.xs,
    )
    // The wide padding on the side opposite the sender keeps bubbles off the full width. Own
    // messages are pushed right and others left.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                start = if (fromYou) InUCarSpacing.xxxl else 0.dp,
                end = if (fromYou) 0.dp else InUCarSpacing.xxxl,
            ),
        verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs),
        horizontalAlignment = if (fromYou) Alignment.End else Alignment.Start,
    ) {
        Surface(
            shape = bubbleShape,
            color = if (fromYou) InUCarPalette.gold else InUCarPalette.raised,
            contentColor = if (fromYou) InUCarPalette.onAccent else InUCarPalette.primaryText,
        ) {
            Column(
                modifier = Modifier.padding(horizontal = InUCarSpacing.m, vertical = InUCarSpacing.s),
                verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
            ) {
                // `clearAndSetSemantics` replaces the text's own semantics, so the combined label
                // is read in place of the bare body.
                Text(
                    text = body,
                    modifier = Modifier.clearAndSetSemantics { contentDescription = description },
                    style = InUCarType.body,
                )
                message.photoId?.let { photoId ->
                    ChatPhoto(store, dialog, photoId, R.string.w2_chat_photo)
                }
            }
        }
        // The time is already in the bubble's label, so hiding the stamp stops it from being
        // announced twice.
        ChatStamp(time, Modifier.padding(horizontal = InUCarSpacing.xs).clearAndSetSemantics {
            hideFromAccessibility()
        })
    }
}
