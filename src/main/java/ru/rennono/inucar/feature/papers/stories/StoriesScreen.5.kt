/*
 * Runs the story editor's state and actions. Compose state holders are read and written through
 * small accessor functions. A card composable shows the section title, a story-kind dropdown and a
 * date field. Saving and photo import each set a Boolean flag, launch a coroutine on the given
 * scope, and clear the flag in a finally block. Imported photos are appended to the image list,
 * capped at six, and the selection moves to the last image.
 */
package ru.rennono.inucar.feature.papers.stories

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarSpacing

internal fun draftOf(state: MutableState<StoryDraft>): StoryDraft = state.value

internal fun imagesOf(state: MutableState<List<ByteArray>>): List<ByteArray> = state.value

private fun isBusy(state: MutableState<Boolean>): Boolean = state.value

private fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isImporting(state: MutableState<Boolean>): Boolean = state.value

internal fun setImporting(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun selectedIndexOf(state: MutableIntState): Int = state.intValue

private fun saveErrorOf(state: MutableState<Int?>): Int? = state.value

private fun isMenuOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setMenuOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Запускает сохранение рассказа, если оно ещё не идёт. После успеха редактор закрывается,
 * при ошибке остаётся открытым и показывает подсказку.
 */
private fun finishStoryEditor(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    onClose: () -> Unit,
    saveError: MutableState<Int?>,
    block: suspend () -> Unit,
) {
    // A second call while a save is running returns here, so repeated taps start only one save.
    if (isBusy(busy)) {
        return
    }
    // The flag is set before launching, so another click handled before the coroutine starts
    // already sees it as true.
    setBusy(busy, true)
    scope.launch {
        try {
            block()
            // Runs only if block returns normally, so a failed save leaves the editor open.
            onClose()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a cancelled scope is not reported as a save error.
            throw e
        } catch (e: Exception) {
            // The error is stored as a string resource id, and this function never resets it to
            // null.
            saveError.value = R.string.papers_story_save_error_help
        } finally {
            // Clears the flag after success, failure or cancellation, so a later save can start.
            setBusy(busy, false)
        }
    }
}

/**
 * Обработка выбранных изображений: пустой выбор игнорируется, иначе импорт идёт в фоне.
 */
private fun onStoryImagesChosen(
    scope: CoroutineScope,
    importing: MutableState<Boolean>,
    context: Context,
    selected: MutableIntState,
    images: MutableState<List<ByteArray>>,
    uris: List<Uri>,
) {
    // Returns before the flag is set, so an empty pick never leaves importing true with no
    // coroutine to clear it.
    if (uris.isEmpty()) {
        return
    }
    setImporting(importing, true)
    scope.launch {
        importStoryImages(uris, context, selected, images, importing)
    }
}

/**
 * Содержимое карточки редактора: заголовок, выбор вида рассказа и дата.
 */
@Composable
private fun ColumnScope.storyEditorContent(
    about: Boolean,
    buttonText: String,
    menuOpen: MutableState<Boolean>,
    draft: MutableState<StoryDraft>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
        ru.rennono.inucar.feature.papers.documents.PaperSection(
            if (about) {
                // The title resource depends on about, choosing between the about-story and
                // new-story strings.
                R.string.papers_story_about
            } else {
                R.string.papers_story_new
            },
        )

        Text(text = stringResource(R.string.papers_story_topic))
        Box {
            InUCarButton(
                text = buttonText,
                onClick = { setMenuOpen(menuOpen, true)
                },
                style = InUCarButtonStyle.Text,
            )
            DropdownMenu(
                expanded = ru.rennono.inucar.feature.papers.stories.isMenuOpen(menuOpen),
                onDismissRequest = { setMenuOpen(menuOpen, false)
                },
            ) {
                StoryKind.entries.forEach { kind ->
                    DropdownMenuItem(
                        text = { Text(stringResource(kind.label)) },
                        onClick = { storyKindSelected(kind, draft, menuOpen) },
                    )
                }
            }
        }

        ru.rennono.inucar.feature.papers.documents.PaperDateField(
            R.string.papers_story_date,
            ru.rennono.inucar.feature.papers.stories.draftOf(draft).date,
            { picked ->
                draft.value = ru.rennono.inucar.feature.papers.stories.draftOf(draft).copy(date = picked)
            },
        )
    }
}

// Reads the picked photos (checked and downscaled) into the editor's list, six at most; an
// unreadable photo is skipped.
private suspend fun importStoryImages(
    uris: List<Uri>,
    context: Context,
    selected: MutableIntState,
    images: MutableState<List<ByteArray>>,
    importing: MutableState<Boolean>,
) {
    try {
        // Each uri is imported separately, and any failure other than cancellation becomes null
        // and is dropped by mapNotNull, so one bad photo does not stop the rest.
        val read = uris.mapNotNull { uri ->
            try {
                ru.rennono.inucar.feature.papers.documents.importPaper(context, uri, false)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                null
            }
        }
        // Existing images come first. For example, 4 existing plus 3 read gives 7, and take(6)
        // drops the last new one.
        images.value = (images.value + read).take(6)
        // lastIndex is -1 for an empty list and is coerced to 0; with six images it selects index
        // 5.
        selected.intValue = images.value.lastIndex.coerceAtLeast(0)
    } finally {
        // Clears importing even if reading throws or the coroutine is cancelled.
        setImporting(importing, false)
    }
}
