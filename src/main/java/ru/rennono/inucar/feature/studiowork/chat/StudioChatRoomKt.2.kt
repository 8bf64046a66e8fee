/*
 * Builds the chat message input card, keeping the typed text and the picked image's URI across
 * recreation. Each pick bumps a selection counter. An effect keyed on that counter and the URI
 * reads the image in a coroutine, then records which selection it finished. Comparing the counter
 * with preparedSelection tells loading, failed and ready photos apart, and canSend is derived from
 * them. All state and flags go to ChatComposerContent, which gets the send callback and the picker
 * launcher.
 */
package ru.rennono.inucar.feature.studiowork.chat

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing

@Composable
internal fun ChatComposer(
    focus: FocusRequester,
    onFocus: (Boolean) -> Unit,
    submitting: Boolean,
    failed: Boolean,
    stale: Boolean,
    offline: Boolean,
    inputHeight: Dp,
    onRefresh: () -> Unit,
    send: (ChatNewMessage, (Boolean) -> Unit) -> Unit,
) {
    val context = LocalContext.current
    val feedback = LocalHapticFeedback.current
    val value = rememberSaveable(stateSaver = TextFieldValue.Saver) { mutableStateOf(TextFieldValue()) }
    val selectedUri = rememberSaveable { mutableStateOf<String?>(null) }
    val selectionNumber = rememberSaveable { mutableIntStateOf(0) }
    val photoPicking = rememberSaveable { mutableStateOf(false) }
    // Not saveable on purpose in effect: after recreation it is -1 again, so a restored URI counts
    // as changed and is prepared anew.
    var preparedSelection by remember { mutableIntStateOf(-1) }
    val photo = remember { mutableStateOf<String?>(null) }
    // True while the latest pick is still being read, e.g. counter 2 with preparedSelection 1; it
    // clears once the effect stores 2.
    val selectionChanged =
        selectedUri.value != null && preparedSelection != selectionNumber.intValue
    // A prepared selection without a photo means the picked image could not be read.
    val photoFailed = selectedUri.value != null && !selectionChanged && photo.value == null
    val draft = chatDraft(value.value.text, photo.value)
    // Sending is blocked while a photo loads, the picker is open, a submission runs, or chatDraft
    // returns null.
    val canSend = !selectionChanged && !photoPicking.value && !submitting && draft != null
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        photoPicking.value = false
        // A cancelled pick (null URI) keeps the previous photo.
        if (uri != null) {
            // Bumped even when the same image is picked again, so the effect restarts and rereads
            // it.
            selectionNumber.intValue += 1
            selectedUri.value = uri.toString()
            // Drops the old preview so it never shows beside the new URI.
            photo.value = null
        }
    }

    LaunchedEffect(selectionNumber.intValue, selectedUri.value) {
        val requestedUri = selectedUri.value ?: return@LaunchedEffect
        val requestedSelection = selectionNumber.intValue
        // Suspends; selection state may change before it returns, hence the check below.
        val preparedPhoto = prepareChatPhoto { context.contentResolver.openInputStream(Uri.parse(requestedUri)) }
        // Drop the result if another photo was picked while this one was being prepared.
        if (requestedSelection == selectionNumber.intValue && requestedUri == selectedUri.value) {
            photo.value = preparedPhoto
            // Stored even when preparedPhoto is null, which photoFailed then reports as a failure.
            preparedSelection = requestedSelection
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(InUCarPalette.canvas)
            .padding(horizontal = InUCarSpacing.m, vertical = InUCarSpacing.s),
    ) {

        InUCarCard(modifier = Modifier.fillMaxWidth()) {
            // When chatDraft returns null an empty ChatDraft is passed; canSend is false in that
            // case.
            ChatComposerContent(
                stale = stale,
                roomClosed = offline,
                onStaleAction = onRefresh,
                photoUri = selectedUri,
                photoKey = selectionNumber,
                photoPreview = photo,
                pickingPhoto = photoPicking,
                photoLoading = selectionChanged,
                sending = submitting,
                photoFailed = photoFailed,
                saveFailed = failed,
                busy = submitting,
                onSend = send,
                launcher = photoPicker,
                draftText = value,
                inputMaxHeight = inputHeight,
                requester = focus,
                onFocusChange = onFocus,
                draft = draft ?: ChatDraft(null, null),
                canSend = canSend,
                feedback = feedback,
            )
        }
    }
}
