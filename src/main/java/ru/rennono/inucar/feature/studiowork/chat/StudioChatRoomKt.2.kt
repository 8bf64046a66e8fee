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
import androidx.compose.ui.unit.isSpecified
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing

@Composable
private fun ChatComposer(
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
    var value by rememberSaveable(stateSaver = TextFieldValue.Saver) { mutableStateOf(TextFieldValue()) }
    var selectedUri by rememberSaveable { mutableStateOf<String?>(null) }
    var selectionNumber by rememberSaveable { mutableIntStateOf(0) }
    var photoPicking by rememberSaveable { mutableStateOf(false) }
    // Not saved across recreation, and -1 never equals the counter, so a restored selection counts
    // as changed and is prepared again.
    var preparedSelection by remember { mutableIntStateOf(-1) }
    var photo by remember { mutableStateOf<String?>(null) }
    val selectionChanged =
        selectedUri != null && preparedSelection != selectionNumber
    val photoPreparing = selectedUri != null && !selectionChanged && photo == null
    val draft = chatDraft(value.text, photo)
    val canSend = !selectionChanged && !photoPicking && !submitting && draft != null
    val hasInputHeight = inputHeight.isSpecified
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        photoPicking = false
        if (uri != null) {
            // The counter changes even when the same image is picked again, so the effect restarts
            // and any earlier preparation is treated as out of date.
            selectionNumber += 1
            selectedUri = uri.toString()
            // Drops the previous image so the draft cannot carry it while the new one is prepared.
            photo = null
        }
    }

    LaunchedEffect(selectionNumber, selectedUri) {
        val requestedUri = selectedUri ?: return@LaunchedEffect
        // Captured before the suspending call so the check below can compare against the values at
        // request time.
        val requestedSelection = selectionNumber
        val preparedPhoto = prepareChatPhoto { context.contentResolver.openInputStream(Uri.parse(requestedUri)) }
        // Drop the result if another photo was picked while this one was being prepared.
        if (requestedSelection == selectionNumber && requestedUri == selectedUri) {
            photo = preparedPhoto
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
            chatComposerContent(
                photoPreparing, hasInputHeight, onFocus, submitting, failed, stale, offline, inputHeight, onRefresh,
                selectionChanged, canSend, draft, photoPicking, selectedUri, photo, feedback,
                {
                    // Set before launching so sending stays disabled while the picker is open.
                    photoPicking = true
                    photoPicker.launch(PickVisualMediaRequest(mediaType = ActivityResultContracts.PickVisualMedia.ImageOnly))
                }, focus, value, { value = it },
                send, this,
            )
        }
    }
}
