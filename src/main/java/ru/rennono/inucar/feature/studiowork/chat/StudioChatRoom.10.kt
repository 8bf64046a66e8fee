/*
 * Renders a studio chat room's message composer: optional failure and stale-room notices, photo
 * attachment controls, a message field of up to five lines, and a send button. The caller owns
 * every mutable piece (draft text, photo uri, key, preview, picking flag) as Compose state
 * holders. The private extension properties give those holders readable names, and clearPhoto
 * resets the three photo holders together. Which photo-removal control appears depends on sending.
 * Taps hand the same holders to launchPhotoPicker and sendChatMessage.
 */
package ru.rennono.inucar.feature.studiowork.chat

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarMediaSkeleton
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarRadius
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType

/**
 * Each alias reads and writes the holder's own value, so an assignment goes straight into the
 * caller's state and triggers recomposition like a direct value write.
 */
private var MutableState<TextFieldValue>.draft: TextFieldValue
    get() = value
    set(value) { this.value = value }

private var MutableState<String?>.photoUri: String?
    get() = value
    set(value) { this.value = value }

/**
 * Uses intValue so the counter is read and written as a primitive Int on the MutableIntState.
 */
private var MutableIntState.photoKey: Int
    get() = intValue
    set(value) { intValue = value }

private var MutableState<Boolean>.pickingPhoto: Boolean
    get() = value
    set(value) { this.value = value }

private var MutableState<String?>.photoPreview: String?
    get() = value
    set(value) { this.value = value }

/**
 * Clears the uri and the preview and increments the key, so the three photo holders change
 * together. For example, a key of 3 becomes 4, so the key differs after every clear even when the
 * uri was already null. At Int.MAX_VALUE the increment wraps to Int.MIN_VALUE.
 */
internal fun clearPhoto(
    photoUri: MutableState<String?>,
    photoKey: MutableIntState,
    photoPreview: MutableState<String?>
) {
    photoUri.photoUri = null
    photoKey.photoKey += 1
    photoPreview.photoPreview = null
}

/**
 * The MutableState and MutableIntState parameters are caller-owned holders that this composable
 * writes through its callbacks. The Boolean and Dp parameters are only read. busy disables the
 * text field and both photo actions, and canSend alone controls the send button.
 */
@Composable
internal fun ColumnScope.ChatComposerContent(
    stale: Boolean,
    roomClosed: Boolean,
    onStaleAction: () -> Unit,
    photoUri: MutableState<String?>,
    photoKey: MutableIntState,
    photoPreview: MutableState<String?>,
    pickingPhoto: MutableState<Boolean>,
    photoLoading: Boolean,
    sending: Boolean,
    photoFailed: Boolean,
    saveFailed: Boolean,
    busy: Boolean,
    onSend: (ChatNewMessage, (Boolean) -> Unit) -> Unit,
    launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    draftText: MutableState<TextFieldValue>,
    inputMaxHeight: Dp,
    requester: FocusRequester,
    onFocusChange: (Boolean) -> Unit,
    draft: ChatDraft,
    canSend: Boolean,
    feedback: HapticFeedback
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
        horizontalAlignment = Alignment.Start
    ) {
        // The two failure notices are independent, so both can show at once, above the stale
        // notice. Each receives the sending flag.
        if (photoFailed) {
            ChatComposerNotice(R.string.w2_chat_photo_failed, sending)
        }
        if (saveFailed) {
            ChatComposerNotice(R.string.w2_chat_save_failed, sending)
        }
        // staleChatState(roomClosed) picks the notice's state, and onStaleAction runs when the
        // user acts on it.
        if (stale) {
            ChatNotice(
                staleChatState(roomClosed),
                R.string.w2_chat_stale,
                onStaleAction
            )
        }
        // This block shows only while a photo is attached and no send is running. It adds a
        // full-width skeleton at minimum-target height while the photo loads, plus a text Remove
        // button.
        if (photoUri.photoUri != null && !sending) {
            if (photoLoading) {
                InUCarMediaSkeleton(
                    Modifier
                        .fillMaxWidth()
                        .height(InUCarLayout.minimumTarget),
                    stringResource(R.string.w2_chat_photo)
                )
            }
            // Removal is blocked while busy or while the picker is open, the same rule the
            // add-photo control uses.
            InUCarButton(
                text = stringResource(R.string.w2_chat_remove_photo),
                onClick = {
                    clearPhoto(
                        photoUri = photoUri,
                        photoKey = photoKey,
                        photoPreview = photoPreview
                    )
                },
                style = InUCarButtonStyle.Text,
                enabled = !busy && !pickingPhoto.pickingPhoto
            )
        }
        // Bottom alignment keeps the photo and send buttons next to the last line as the field
        // grows.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
            verticalAlignment = Alignment.Bottom
        ) {
            // Computed once so the click gate and the icon tint always agree; when disabled, the
            // icon is drawn in disabledText.
            val photoActionEnabled = !busy && !pickingPhoto.pickingPhoto
            val addPhotoLabel = stringResource(R.string.w2_chat_add_photo)
            // The Box provides the clickable target and the accessibility label. The icon inside
            // has a null description, so a screen reader announces the control once, as a button.
            Box(
                modifier = Modifier
                    .size(InUCarLayout.minimumTarget)
                    .testTag("studio-chat-add-photo")
                    .clickable(
                        enabled = photoActionEnabled,
                        role = Role.Button,
                        onClick = { launchPhotoPicker(feedback, launcher, pickingPhoto) }
                    )
                    .semantics {
                        contentDescription = addPhotoLabel
                    },
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    painter = painterResource(android.R.drawable.ic_menu_gallery),
                    contentDescription = null,
                    tint = if (photoActionEnabled) InUCarPalette.gold else InUCarPalette.disabledText
                )
            }
            // This condition is the complement of the earlier one on sending. With a photo set,
            // exactly one removal control shows: the text button when idle, this close icon inside
            // the row while sending.
            if (photoUri.photoUri != null && sending) {
                IconButton(
                    modifier = Modifier.size(InUCarLayout.minimumTarget),
                    enabled = !busy && !pickingPhoto.pickingPhoto,
                    onClick = {
                        clearPhoto(
                            photoUri = photoUri,
                            photoKey = photoKey,
                            photoPreview = photoPreview
                        )
                    }
                ) {
                    Icon(
                        imageVector = Icons.Outlined.Close,
                        contentDescription = stringResource(R.string.w2_chat_remove_photo)
                    )
                }
            }
            // Resolved once and used both as the field's content description and as its visible
            // label.
            val messageField = stringResource(R.string.w2_chat_message)
            // weight(1F) gives the field whatever width the fixed-size buttons leave. heightIn
            // caps its height at inputMaxHeight even though maxLines allows up to five lines.
            OutlinedTextField(
                value = draftText.draft,
                onValueChange = {
                    draftText.draft = it
                },
                modifier = Modifier
                    .weight(1F)
                    .heightIn(max = inputMaxHeight)
                    .focusRequester(requester)
                    .onFocusChanged { onFocusChange(it.isFocused) }
                    .semantics {
                        // The label Text below is hidden from accessibility, so the field is
                        // described once, through this contentDescription.
                        contentDescription =
                            messageField
                    },
                enabled = !busy,
                minLines = 1,
                maxLines = 5,
                shape = RoundedCornerShape(InUCarRadius.control),
                label = {
                    Text(
                        text = messageField,
                        modifier = Modifier.clearAndSetSemantics { hideFromAccessibility() }
                    )
                },
                textStyle = InUCarType.body
            )
            // canSend both enables the button and is passed as ready. sendChatMessage receives the
            // draft text holder and the three photo holders, which lets it read and reset them.
            FilledIconButton(
                modifier = Modifier
                    .size(InUCarLayout.minimumTarget)
                    .testTag("studio-chat-send"),
                colors = IconButtonDefaults.filledIconButtonColors(
                    containerColor = InUCarPalette.gold,
                    contentColor = InUCarPalette.onAccent,
                    disabledContainerColor = InUCarPalette.raised,
                    disabledContentColor = InUCarPalette.secondaryText
                ),
                enabled = canSend,
                onClick = {
                    sendChatMessage(
                        ready = canSend,
                        onSend = onSend,
                        draft = draft,
                        text = draftText,
                        photoPath = photoUri,
                        photoIndex = photoKey,
                        photoUrl = photoPreview
                    )
                }
            ) {
                // The auto-mirrored icon flips direction in right-to-left layouts.
                Icon(
                    imageVector = Icons.AutoMirrored.Outlined.Send,
                    contentDescription = stringResource(R.string.w2_chat_send)
                )
            }
        }
    }
}
