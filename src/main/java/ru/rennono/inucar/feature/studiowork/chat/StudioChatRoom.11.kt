/*
 * Helpers for the studio chat composer open the image-only photo picker, show an error notice and
 * send the draft. A shared boolean flag blocks the picker from launching again while it is open.
 * Sending hands the draft and a result callback to onSend. Only a true result clears the text
 * field and the three pieces of photo state.
 */
package ru.rennono.inucar.feature.studiowork.chat

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.TextFieldValue
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarType

internal fun launchPhotoPicker(
    feedback: HapticFeedback,
    launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    state: MutableState<Boolean>
) {
    // Ignore taps while the picker is already open.
    if (chatPhotoFlagOne(state)) return
    // The flag is set before launching, so a quick second tap returns at the check above.
    setChatPhotoFlagOne(state, true)
    feedback.performHapticFeedback(HapticFeedbackType.KeyboardTap)
    launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
}

@Composable
internal fun ChatComposerNotice(title: Int, compact: Boolean) {
    // In compact mode the error is a danger label in a polite live region, so screen readers
    // announce it without interrupting. Otherwise the full error notice is shown.
    if (compact) {
        Text(
            text = stringResource(title),
            color = InUCarPalette.danger,
            style = InUCarType.label,
            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite }
        )
    } else {
        ChatNotice(InUCarStateKind.Error, title)
    }
}

internal fun staleChatState(offline: Boolean): InUCarStateKind {
    // Offline gives Offline. Every other stale case is shown as Error.
    return if (offline) InUCarStateKind.Offline else InUCarStateKind.Error
}
internal fun sendChatMessage(
    ready: Boolean,
    onSend: (ChatNewMessage, (Boolean) -> Unit) -> Unit,
    draft: ChatDraft,
    text: MutableState<TextFieldValue>,
    photoPath: MutableState<String?>,
    photoIndex: MutableIntState,
    photoUrl: MutableState<String?>
) {
    if (!ready) return
    // The draft's text and photo are read at this point. If ok is false, the composer keeps its
    // text and photo for another attempt.
    onSend(ChatNewMessage(ChatKind.message, draft.text, draft.photo)) { ok ->
        if (ok) {
            setComposerValue(text, TextFieldValue())
            clearPhoto(photoPath, photoIndex, photoUrl)
        }
    }
}
