/*
 * Shows one chat photo either as an inline preview or as a cropped thumbnail. It loads the bytes
 * through the store, decodes them off the main thread and switches between a skeleton, a retry
 * button and the image. Load state is keyed on the photo id, so a new id starts from a clean
 * slate, while the dialog flag is saved across recreation. Tapping the image opens a full-screen
 * dialog that renders chatPhotoContent with the same bitmap.
 */
package ru.rennono.inucar.feature.studiowork.chat

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarMediaSkeleton
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarRadius
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType
import ru.rennono.inucar.ui.design.InUCarWarmCanvas

// Photo preview for a studio chat message, with loading, retry and full-screen dialog states.
@Composable
internal fun ChatPhoto(
    store: StudioChatStore,
    dialog: String,
    id: String,
    title: Int,
    modifier: Modifier = Modifier,
    thumbnail: Boolean = false,
) {
    // These holders are keyed on id, so switching to another photo drops the previous bitmap,
    // failure flag and retry count instead of showing stale content while the new one loads.
    val image = remember(id) { mutableStateOf<ImageBitmap?>(null) }
    val failCount = remember(id) { mutableIntStateOf(0) }
    val failed = remember(id) { mutableStateOf(false) }
    // The open flag survives recreation, but the bitmap does not, so a restored dialog stays
    // hidden until the reload below produces an image again.
    val openDialog = rememberSaveable(id) { mutableStateOf(false) }
    // Bumping failCount restarts the load.
    LaunchedEffect(store, dialog, id, failCount.intValue) {
        // Resetting the flag first makes a retry show the skeleton again rather than the
        // unavailable button.
        failed.value = false
        val bytes = store.photo(dialog, id)
        // Decoding runs on Dispatchers.Default to keep it off the main thread, and a null result
        // from the decoder is what marks the photo as failed.
        image.value = withContext(Dispatchers.Default) { ChatPhotoDecoder(bytes).decode() }
        failed.value = image.value == null
    }
    val caption = stringResource(title)
    val bitmap = image.value
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs)) {
        if (thumbnail) {
            // The caption is hidden from screen readers because the image, skeleton and retry
            // button below each already announce it.
            Text(
                caption,
                modifier = Modifier.clearAndSetSemantics { hideFromAccessibility() },
                color = InUCarPalette.secondaryText,
                style = InUCarType.label,
            )
        }
        // A thumbnail keeps a 1.6:1 box, so 200dp wide gives 125dp tall. An inline photo is
        // instead held between the minimum touch target and 180dp high.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .then(if (thumbnail) Modifier.aspectRatio(1.6f) else Modifier.heightIn(min = InUCarLayout.minimumTarget, max = 180.dp))
                .clip(RoundedCornerShape(InUCarRadius.control))
                .background(InUCarPalette.stage),
            contentAlignment = Alignment.Center,
        ) {
            if (bitmap != null) {
                Image(
                    bitmap = bitmap,
                    contentDescription = caption,
                    modifier = Modifier
                        .fillMaxWidth()
                        .then(if (thumbnail) Modifier.fillMaxHeight() else Modifier)
                        .clickable(
                            role = Role.Button,
                            onClick = { openDialog.value = true },
                        ),
                    contentScale = if (thumbnail) ContentScale.Crop else ContentScale.Fit,
                )
            } else if (failed.value) {
                val retry = stringResource(R.string.w2_chat_retry)
                val unavailableLabel = stringResource(R.string.w2_chat_photo_unavailable_label, caption)
                val unavailable = stringResource(R.string.w2_chat_photo_unavailable)
                // Clicking increments failCount, which changes a LaunchedEffect key, so the
                // running load is cancelled and a new one starts.
                InUCarButton(
                    text = unavailable,
                    onClick = { failCount.intValue++ },
                    modifier = Modifier.semantics {
                        // This replaces the button text for accessibility, so the announcement
                        // names which photo is unavailable and that activating it retries.
                        contentDescription = "$unavailableLabel. $retry"
                    },
                    style = InUCarButtonStyle.Text,
                )
            } else {
                // The skeleton covers both the first load and every retry in progress, since
                // failed is false and the bitmap is null in both cases.
                InUCarMediaSkeleton(Modifier.fillMaxWidth().then(if (thumbnail) Modifier.fillMaxHeight() else Modifier.height(InUCarLayout.minimumTarget)), caption)
            }
        }
    }
    // Requiring a bitmap keeps the dialog closed when the saved flag is restored before the image
    // has been decoded again.
    if (openDialog.value && bitmap != null) {
        Dialog(
            onDismissRequest = { openDialog.value = false },
            properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
        ) {
            // The dialog content receives the open-flag state itself along with the already
            // decoded bitmap, so nothing is loaded again for the full-screen view.
            InUCarWarmCanvas(Modifier.fillMaxSize()) { chatPhotoContent(title, openDialog, bitmap, caption) }
        }
    }
}
