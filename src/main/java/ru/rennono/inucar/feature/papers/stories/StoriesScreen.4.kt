/*
 * Renders an editor for one story draft and sends it to the repository in one of two ways. Each
 * edit replaces the draft held in local state, and an effect stores it as a draft shortly
 * afterwards. Closing or pressing back stores the draft and then closes the editor. The save
 * button imports the picked photos and saves the full story. Both exits run through finish, which
 * sets busy so that no second exit, autosave or photo pick can start until the first one ends. A
 * separate finishing flag covers the time while picked photos are being attached.
 */
package ru.rennono.inucar.feature.papers.stories

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.account.currentAppLanguage
import ru.rennono.inucar.feature.papers.documents.PaperField
import ru.rennono.inucar.feature.papers.documents.importPaper
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateKind

@Composable
fun StoryEditor(
    initial: StoryDraft,
    slot: DraftSlot,
    repository: StoriesRepository,
    onClose: () -> Unit,
) {
    val isAbout = slot == DraftSlot.ABOUT
    val feedback = LocalHapticFeedback.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Created once per composition, so a retry after a failed save sends the same session id to
    // the repository again.
    val sessionId = remember { UUID.randomUUID().toString() }
    val draftState = remember { mutableStateOf(initial) }
    val photos = remember { mutableStateOf<List<Uri>>(emptyList()) }
    val busy = remember { mutableStateOf(false) }
    val finishing = remember { mutableStateOf(false) }
    val photoCount = remember { mutableIntStateOf(0) }
    val saveError = remember { mutableStateOf<Int?>(null) }
    val kindMenuOpen = remember { mutableStateOf(false) }
    // The add-photos button is enabled only when no exit is running, no pick is being processed,
    // and fewer than six photos are attached.
    val photosReady by remember {
        derivedStateOf { !busy.value && !finishing.value && photos.value.size < 6 }
    }
    // Delegates to draftState, so lambdas that read draft get the current value even when they
    // were remembered earlier.
    var draft by draftState

    // Runs the block with the editor locked and closes the editor once it succeeds.
    fun finish(block: suspend () -> Unit) {
        // Ignores taps while another exit is running, so close and save cannot overlap.
        if (busy.value) return
        busy.value = true
        saveError.value = null
        scope.launch {
            try {
                block()
                // Runs only if the block returns normally; on failure the editor stays open and
                // shows the error.
                onClose()
            } catch (e: CancellationException) {
                // Rethrown so that a cancelled scope is not reported as a save error.
                throw e
            } catch (e: Exception) {
                saveError.value = R.string.papers_story_draft_error
            } finally {
                busy.value = false
            }
        }
    }

    // Autosaves the draft shortly after an edit, unless it is unchanged or a save is running.
    LaunchedEffect(draft, busy.value) {
        // An unchanged draft is compared to initial with equality and is not stored. Nothing is
        // stored while an exit is in progress either.
        if (draft == initial || busy.value) return@LaunchedEffect
        delay(350L)
        try {
            repository.storeDraft(slot, draft)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            saveError.value = R.string.papers_story_draft_error
        }
    }
    // Does nothing while picked photos are still being attached. Back presses are routed to this
    // same action.
    val close =
        remember(scope, onClose, repository, slot) {
            {
                if (!finishing.value) {
                    finish { repository.storeDraft(slot, draft) }
                }
            }
        }
    BackHandler(onBack = close)
    // The picker allows at most six items per request. Picking nothing leaves state untouched, and
    // a new result is ignored while an earlier one is still being processed.
    val pick =
        rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(6)) { uris ->
            if (uris.isNotEmpty() && !finishing.value) {
                finishing.value = true
                photoCount.intValue = uris.size
                scope.launch {
                    try {
                        uris.forEach { uri ->
                            runCatching {
                                // Each grant is attempted on its own, and a failure is swallowed
                                // so that one refused URI does not stop the rest.
                                context.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            }
                        }
                        // Merges, removes duplicates and caps the list at six, keeping the
                        // earliest entries. For example, 4 attached plus 4 picked with one
                        // duplicate gives 7 distinct URIs, and take(6) drops the last new one.
                        photos.value = (photos.value + uris).distinct().take(6)
                    } finally {
                        // Cleared in finally so that the progress bar and the disabled buttons
                        // recover even if the block throws.
                        photoCount.intValue = 0
                        finishing.value = false
                    }
                }
            }
        }
    val kindLabel = stringResource(draft.kind.label)
    val autoTitle =
        stringResource(
            R.string.papers_story_auto_title,
            kindLabel,
            currentAppLanguage().dayMonth(draft.date),
        )
    // Joins the full date, the kind, and the mileage and invested amount with a middle dot. The
    // mileage and the amount are included only when draftNumber yields a value for them. With both
    // fields empty, the result is just date and kind.
    val compact =
        listOfNotNull(
            currentAppLanguage().fullDayMonth(draft.date),
            kindLabel,
            draftNumber(draft.mileage)?.let { storyMileage(it) },
            draftNumber(draft.price)?.let { stringResource(R.string.papers_story_invested_lower, storyRubles(it)) },
        ).joinToString(" \u00b7 ")
    InUCarButton(
        stringResource(R.string.papers_close),
        close,
        style = InUCarButtonStyle.Text,
        enabled = !busy.value && !finishing.value,
    )
    Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(InUCarSpacing.m)) {
        InUCarCard(Modifier.fillMaxWidth()) {
            Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
                // The kind can't be changed when the editor was opened for the ABOUT slot.
                InUCarButton(
                    kindLabel,
                    { kindMenuOpen.value = true },
                    style = InUCarButtonStyle.Text,
                    enabled = !isAbout,
                )
                DropdownMenu(expanded = kindMenuOpen.value, onDismissRequest = { kindMenuOpen.value = false }) {
                    StoryKind.entries.forEach { kind ->
                        DropdownMenuItem(
                            text = { Text(stringResource(kind.label)) },
                            onClick = {
                                draft = draft.copy(kind = kind)
                                kindMenuOpen.value = false
                            },
                        )
                    }
                }
                Text(currentAppLanguage().fullDayMonth(draft.date))
            }
        }
        InUCarCard(Modifier.fillMaxWidth()) {
            Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
                PaperField(
                    if (draft.kind == StoryKind.ABOUT) R.string.papers_story_about_title else R.string.papers_story_title_hint,
                    draft.title,
                    { draft = draft.copy(title = it.take(160)) },
                    true,
                )
                PaperField(
                    if (draft.kind == StoryKind.ABOUT) R.string.papers_story_about_note else R.string.papers_story_note_hint,
                    draft.note,
                    { draft = draft.copy(note = it.take(2000)) },
                    true,
                )
                if (draft.kind == StoryKind.ABOUT) {
                    // A tapped prompt is appended on its own line unless the note already contains it.
                    AboutPrompts { prompt ->
                        if (prompt !in draft.note) {
                            // Trims the note, drops it if it is empty, and puts the prompt on a
                            // new line. For example, "  Bought used " becomes "Bought
                            // used\nprompt", and an empty note becomes just the prompt. The whole
                            // result is capped at 2000 characters like typed input.
                            draft =
                                draft.copy(note = listOf(draft.note.trim(), prompt).filter { it.isNotEmpty() }.joinToString("\n").take(2000))
                        }
                    }
                }
            }
        }
        InUCarCard(Modifier.fillMaxWidth()) {
            Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
                // Each attached photo is shown as a button labelled with its last path segment,
                // and tapping it removes that photo.
                photos.value.forEach { uri ->
                    InUCarButton(
                        uri.lastPathSegment.orEmpty(),
                        { photos.value = photos.value - uri },
                        style = InUCarButtonStyle.Text,
                        enabled = !busy.value && !finishing.value,
                    )
                }
                // Shown only while a pick result is being processed, because photoCount is
                // non-zero only during that time.
                if (photoCount.intValue > 0) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
                InUCarButton(
                    stringResource(R.string.papers_story_add_photos),
                    { pick.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                    enabled = photosReady,
                )
            }
        }
        InUCarCard(Modifier.fillMaxWidth()) {
            Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
                // Both numeric inputs are kept as raw text capped at 36 characters. They are
                // turned into numbers only when the compact summary is built.
                PaperField(R.string.papers_story_mileage, draft.mileage, { draft = draft.copy(mileage = it.take(36)) }, numeric = true)
                PaperField(R.string.papers_story_price, draft.price, { draft = draft.copy(price = it.take(36)) }, numeric = true)
            }
        }
        Text(stringResource(R.string.papers_story_truth))
        saveError.value?.let { error -> InUCarState(InUCarStateKind.Error, stringResource(error)) }
        val saveDescription =
            if (draft.kind == StoryKind.ABOUT) stringResource(R.string.papers_story_save_about)
            else
                stringResource(R.string.papers_story_add)
        InUCarButton(
            saveDescription,
            {
                finish {
                    // Every attached photo is imported before the repository call. If any import
                    // fails, nothing is saved and the error message appears.
                    repository.save(sessionId, draft, autoTitle, compact, photos.value.map { importPaper(context, it, false) }, slot)
                    // The haptic confirmation fires only after the save succeeds, just before
                    // finish closes the editor.
                    feedback.performHapticFeedback(HapticFeedbackType.Confirm)
                }
            },
            enabled = !busy.value && !finishing.value,
        )
    }
}
