/*
 * Wraps reads and writes of Compose state holders in small top-level functions and supplies a
 * full-screen photo composable for the studio chat room. The helpers only read or assign value or
 * intValue, so each write goes through the snapshot system and recomposes whatever reads that
 * state. chatPhotoContent closes itself by setting the shared showFullScreen flag to false, so the
 * caller that owns the flag must stop showing the view when it flips.
 */
package ru.rennono.inucar.feature.studiowork.chat

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.input.TextFieldValue

import ru.rennono.inucar.R

private fun chatPhotoBitmap(state: MutableState<ImageBitmap>): ImageBitmap = state.value

private fun chatPhotoIntValue(state: MutableIntState): Int = state.intValue

internal fun chatPhotoFlagOne(state: MutableState<Boolean>): Boolean = state.value

internal fun setChatPhotoFlagOne(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun chatPhotoFlagTwo(state: MutableState<Boolean>): Boolean = state.value

private fun setChatPhotoFlagTwo(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Full-screen photo view: toolbar with a close action above the scaled image.
@Composable
internal fun BoxScope.chatPhotoContent(
    titleRes: Int,
    showFullScreen: MutableState<Boolean>,
    bitmap: ImageBitmap,
    contentDescription: String?,
) {
    // Keyed on the state object, so the same lambda instance survives recomposition and is rebuilt
    // only if a different flag holder is passed; the lambda writes false, which the owner of
    // showFullScreen observes.
    val onClose = remember(showFullScreen) { { showFullScreen.value = false } }
    // Status and navigation bar padding keep the toolbar and image clear of the system bars in
    // full-screen.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        ChatToolbar(
            titleRes,
            R.string.w2_chat_close,
            onClose,
        )
        // weight(1f) gives the image all the height left below the toolbar, and ContentScale.Fit
        // scales it to fit inside that area without cropping, keeping its aspect ratio.
        Image(
            bitmap = bitmap,
            contentDescription = contentDescription,
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            contentScale = ContentScale.Fit,
        )
    }
}

internal fun setStudioChatRoomText(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun studioChatRoomIntValue(state: State<Int>): Int = state.value

internal fun studioChatRoomLongValue(state: State<Long?>): Long? = state.value

internal fun studioChatRoomSetValue(state: State<Set<String>>): Set<String> = state.value

internal fun setComposerValue(state: MutableState<TextFieldValue>, value: TextFieldValue) {
    state.value = value
}

private fun setComposerText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setComposerIntOne(state: MutableIntState, value: Int) {
    // Writing intValue on a MutableIntState avoids boxing the Int, unlike a MutableState<Int>.
    state.intValue = value
}

private fun setComposerIntTwo(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setComposerTextTwo(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setChatPhotoBitmap(state: MutableState<ImageBitmap?>, value: ImageBitmap?) {
    state.value = value
}

private fun setChatPhotoIntValue(state: MutableIntState, value: Int) {
    state.intValue = value
}
