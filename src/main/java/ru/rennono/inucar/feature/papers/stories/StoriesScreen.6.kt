/*
 * Builds the story editor's inputs in Compose: switching the draft's story kind, a card body for
 * picked photos and a list of writing prompts. The caller owns all state as MutableState holders,
 * and this code reads and writes them directly, so each assignment recomposes whatever observes
 * it. The photo card shows previews with per-photo remove buttons, launches the system image
 * picker, and shows loading and error states from the shared holders. The prompt buttons hand
 * localized text to a caller-supplied append callback.
 */
package ru.rennono.inucar.feature.papers.stories

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.papers.documents.PaperSection
import ru.rennono.inucar.feature.papers.documents.PaperPreview
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarRadius
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarState

/**
 * Replaces the whole draft with a copy that changes only the kind, so other draft fields are kept
 * and observers of draftState see a new value; the prompts panel is closed at the same time.
 */
internal fun storyKindSelected(
  kind: StoryKind,
  draftState: MutableState<StoryDraft>,
  promptsOpen: MutableState<Boolean>,
) {
  draftState.value = draftState.value.copy(kind = kind)
  promptsOpen.value = false
}

/**
 * photosState holds the image bytes in display order, canAddPhotos enables the picker button, and
 * photoErrorState uses 0 for no error.
 */
@Composable
private fun ColumnScope.storyEditorCardContent(
  photos: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
  photosState: MutableState<List<ByteArray>>,
  promptsOpenState: MutableState<Boolean>,
  loadingState: MutableState<Boolean>,
  canAddPhotos: State<Boolean>,
  photoErrorState: MutableIntState,
) {
  Column(
    modifier = Modifier,
    verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
    horizontalAlignment = Alignment.Start,
  ) {
    PaperSection(R.string.papers_story_photos)
    Text(
      text = stringResource(R.string.papers_story_photo_count, photosState.value.size),
    )
    // Each photo is followed by its own remove button, labelled with a 1-based position, so the
    // second photo reads as 2.
    photosState.value.forEachIndexed { index, photo ->
      PaperPreview(
        bytes = photo,
        tapToView = true,
        modifier = Modifier
          .height(180.dp)
          .fillMaxWidth()
          .clip(RoundedCornerShape(InUCarRadius.card))
          .background(InUCarPalette.stage),
      )
      InUCarButton(
        text = stringResource(R.string.papers_story_photo_remove, index + 1),
        onClick = { photosState.value = photosState.value.filterIndexed { i, _ -> i != index } },
        style = InUCarButtonStyle.Text,
        enabled = !promptsOpenState.value && !loadingState.value,
      )
    }
    InUCarButton(
      text = stringResource(R.string.papers_story_choose_photos),
      onClick = {
        try {
          // If launching the picker throws a RuntimeException, the error is reported as a single
          // failure instead of crashing.
          photos.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        } catch (_: RuntimeException) {
          photoErrorState.intValue = 1
        }
      },
      style = InUCarButtonStyle.Secondary,
      enabled = canAddPhotos.value,
    )
    if (loadingState.value) {
      InUCarState(kind = InUCarStateKind.Loading, message = stringResource(R.string.papers_story_photo_loading))
    }
    // 1 marks a single failed photo; larger values carry the number of failed photos.
    if (photoErrorState.intValue != 0) {
      InUCarState(
        kind = InUCarStateKind.Error,
        message = if (photoErrorState.intValue == 1) {
          stringResource(R.string.papers_story_photo_failed)
        } else {
          stringResource(R.string.papers_story_photos_failed, photoErrorState.intValue)
        },
      )
    }
  }
}

@Composable
internal fun AboutPrompts(append: (String) -> Unit) {
  PaperSection(R.string.papers_story_prompts)
  listOf(
    R.string.papers_story_prompt_choice to R.string.papers_story_prompt_choice_text,
    R.string.papers_story_prompt_detail to R.string.papers_story_prompt_detail_text,
    R.string.papers_story_prompt_plans to R.string.papers_story_prompt_plans_text,
    R.string.papers_story_prompt_favorite to R.string.papers_story_prompt_favorite_text,
  ).forEach { (label, text) ->
    val prompt = stringResource(text)
    InUCarButton(stringResource(label), onClick = { append(prompt) }, style = InUCarButtonStyle.Text)
  }
}
