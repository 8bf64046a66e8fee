/*
 * Drives a photo try-on screen. A gallery image is cached off the main thread and kept by name,
 * and three keyed produceState stages then run in a chain: load the frame, resolve a mask (the
 * initial one, or one confirmed from a tapped point), and recolor the frame for the chosen film.
 * Each stage restarts, back at null, when its keys change, so null means loading and a failed
 * Result becomes error text. The menu, adjust, correct and sketch flags choose which overlay or
 * editor shows, and every handoff passes a photo name, film id and hint to the caller.
 */
package ru.rennono.inucar.feature.tryon

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.provider.MediaStore
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle

// Lab photo screen: resolves the film, keeps the photo, frame, mask and render
// state, and lays out the screen with its pick error dialog.
@Composable
fun TryOnLabPhoto(
    modifier: Modifier,
    catalog: TryOnCatalog,
    store: TryOnProjects,
    initialPhotoName: String?,
    initialFilmId: String?,
    sketchMode: Boolean,
    onBack: () -> Unit,
    onHandoff: ((String, String, String) -> Unit)?,
) {
    val context = LocalContext.current
    // Returns before any state is remembered, so nothing is composed when canOpenTryOnLab gives
    // false.
    if (!context.canOpenTryOnLab()) return
    val scope = rememberCoroutineScope()
    val haptic = LocalHapticFeedback.current
    // Saveable so the picked photo survives recreation; a null name puts the screen in demo mode.
    var photoName by rememberSaveable { mutableStateOf(initialPhotoName) }
    var filmId by rememberSaveable { mutableStateOf(initialFilmId) }
    // A null id, or a lookup that finds nothing, falls back to the first catalog film; film is
    // null only when that list is empty too.
    val film = filmId?.let(catalog::film) ?: catalog.films.firstOrNull()
    // These flags use plain remember, so menus, editors and the pick error dialog close on
    // recreation.
    var pickFailed by remember { mutableStateOf(false) }
    var menu by remember { mutableStateOf(false) }
    var adjust by remember { mutableStateOf(false) }
    var correct by remember { mutableStateOf(false) }
    // Bumped to reload the frame of the same photo.
    var frameRetry by remember { mutableStateOf(0) }
    // runCatching turns a cancelled pick, a missing uri or a caching failure into null. For
    // example, backing out of the picker gives a non-OK code and a null value, so only the menu
    // closes and no dialog appears.
    val photoGallery = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        scope.launch {
            val value = withContext(Dispatchers.IO) {
                runCatching {
                    require(result.resultCode == Activity.RESULT_OK)
                    val uri = requireNotNull(result.data?.data)
                    cacheNormalizedPhoto(context, uri)
                }.getOrNull()
            }
            // Runs after the IO work, back on the composition scope, and closes the menu whatever
            // the outcome.
            menu = false
            if (value != null) {
                photoName = value
            } else if (result.resultCode == Activity.RESULT_OK) {
                // The dialog is raised only when an image was returned but could not be cached.
                pickFailed = true
            }
        }
    }

    // Launching can throw, for example when no activity handles the intent, and that case shows
    // the same dialog as a failed pick.
    fun pick() {
        runCatching { photoGallery.launch(Intent(MediaStore.ACTION_PICK_IMAGES).setType("image/*")) }
            .onFailure { pickFailed = true }
    }

    // A local val, so the keys and click lambdas below all see this composition's name and can
    // smart-cast it.
    val sourceName = photoName
    val demo = sourceName == null
    // key discards the old producer, so a new photo or a retry bump resets the frame result to
    // null, which counts as loading.
    val frameResult = key(sourceName, frameRetry) {
        produceState<Result<LabPhotoFrame>?>(null) {
            value = loadForTryOn { withContext(Dispatchers.IO) { tryOnLabFrame(sourceName, context) } }
        }
    }
    val frame = frameResult.value?.getOrNull()
    // Keyed on the photo, so choosing a new image resets the tap to -1, the same value the reset
    // button writes.
    var tapX by rememberSaveable(photoName) { mutableFloatStateOf(-1f) }
    var tapY by rememberSaveable(photoName) { mutableFloatStateOf(-1f) }
    // takeIf keeps the point only when isInside holds; otherwise the initial mask is used.
    val point = LocalMaskPoint(tapX, tapY).takeIf { it.isInside }
    // Stays null until a frame exists and restarts for each new frame.
    val initialMask = key(frame) {
        produceState<Result<LabPhotoMask>?>(null) {
            val current = frame ?: return@produceState
            value = loadForTryOn { loadInitialMask(demo, current) }
        }
    }
    // Computed only when both a frame and a tapped point exist.
    val confirmedMask = key(frame, point) {
        produceState<Result<LabPhotoMask>?>(null) {
            val current = frame ?: return@produceState
            val p = point ?: return@produceState
            value = loadForTryOn { tryOnLabConfirmedMask(current, p) }
        }
    }
    // A tapped point takes over from the initial mask; a null result here is treated as loading
    // below.
    val maskResult = if (point == null) initialMask.value else confirmedMask.value
    val mask = maskResult?.getOrNull()
    val ready = mask as? LabPhotoMask.Ready
    val prepared = ready?.prepared
    // Keyed on the result as well as the point, so the feedback fires once the confirmed mask
    // arrives (null to value): Confirm when it is Ready with prepared data, Reject otherwise.
    LaunchedEffect(point, maskResult) {
        if (point != null && maskResult != null) {
            haptic.performHapticFeedback(
                if (prepared != null) HapticFeedbackType.Confirm else HapticFeedbackType.Reject,
            )
        }
    }
    // Also runs with a null prepared, so the untouched frame still produces a result that the
    // image branch can show.
    val renderedResult = key(frame, film, prepared) {
        produceState<Result<Bitmap>?>(null) {
            val current = frame ?: return@produceState
            value = loadForTryOn { recolorLabFrame(current.bitmap, prepared, film) }
        }
    }
    val rendered = renderedResult.value?.getOrNull()
    // Compared by reference: a result that is the frame's own bitmap does not count as a render,
    // and the sketch and adjust screens require one that does.
    val hasRender = rendered != null && rendered !== frame?.bitmap
    // Loading while the mask is pending, or while a ready mask waits for its render. For example,
    // right after a tap the confirmed mask is null, so loading is true even if an initial mask was
    // loaded.
    val loading = maskResult == null || (prepared != null && renderedResult.value == null)
    // Choice points come only from an initial Choose mask, and only when nothing is prepared and
    // nothing is loading.
    val points = if (prepared == null && !loading) {
        (initialMask.value?.getOrNull() as? LabPhotoMask.Choose)?.points.orEmpty()
    } else {
        emptyList()
    }
    // Keyed on photo and film id, so changing either closes the sketch.
    var sketchOpen by rememberSaveable(photoName, film?.id) { mutableStateOf(false) }

    // The sketch replaces the whole screen, and back closes the sketch instead of leaving the
    // screen.
    if (sketchMode && sketchOpen && frame != null && hasRender && rendered != null && film != null) {
        BackHandler { sketchOpen = false }
        TryOnLocalSketch(
            modifier,
            frame,
            rendered,
            film,
            prepared?.coverage,
            store,
        ) { sketchOpen = false }
        return
    }
    // Read here in composable scope because the handoff runs inside click lambdas, where
    // stringResource cannot be called.
    val handoffHint = stringResource(R.string.volna3_lab_photo_handoff_hint)
    val continueAction: @Composable () -> Unit = {
        InUCarButton(
            stringResource(R.string.volna3_lab_continue),
            { menu = true },
            enabled = !loading && frame != null && rendered != null,
            style = InUCarButtonStyle.Text,
        )
    }
    LabLayout(
        modifier = modifier,
        title = if (sketchMode) R.string.volna3_lab_local_create else R.string.volna3_lab_photo_title,
        closeLabel = R.string.volna3_lab_photo_close,
        close = onBack,
        continueAction,
    ) {
        Text(context.getString(R.string.volna3_lab_photo_warning), Modifier.fillMaxWidth().padding(12.dp))
        Box(Modifier.fillMaxWidth().height(420.dp), contentAlignment = Alignment.Center) {
            // A mask failure is reported before a render failure.
            val errorText = when {
                maskResult?.isFailure == true -> context.getString(R.string.volna3_lab_mask_failed)
                renderedResult.value?.isFailure == true -> context.getString(R.string.volna3_lab_render_failed)
                else -> null
            }
            when {
                demo -> Text(context.getString(R.string.volna3_lab_photo_empty), Modifier.fillMaxWidth().padding(8.dp))
                frameResult.value?.isFailure == true -> InUCarButton(
                    context.getString(R.string.volna3_lab_image_failed),
                    { frameRetry++ },
                    style = InUCarButtonStyle.Text,
                )
                errorText != null -> Text(errorText, Modifier.fillMaxWidth().padding(8.dp))
                loading -> CircularProgressIndicator(
                    Modifier.size(32.dp),
                    strokeWidth = 2.dp,
                )
                points.isNotEmpty() -> Column(
                    Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Text(context.getString(R.string.tryon_choose_car), Modifier.fillMaxWidth().padding(8.dp))
                    // A chosen option writes the tap coordinates, which produce a point and start
                    // the confirmed mask.
                    points.forEach { option ->
                        OutlinedButton({
                            tapX = option.x
                            tapY = option.y
                        }) { Text(context.getString(R.string.tryon_polygon_option)) }
                    }
                    OutlinedButton({
                        // Opens the mask correction editor instead of picking a point.
                        correct = true
                    }) { Text(context.getString(R.string.tryon_other_object)) }
                }
                rendered != null -> TryOnPanZoom(modifier = Modifier.fillMaxSize()) {
                    Image(
                        rendered.asImageBitmap(),
                        context.getString(R.string.volna3_lab_photo_placement),
                        Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit,
                    )
                }
            }
        }
        AnimatedVisibility(menu, enter = slideInVertically { it / 4 } + fadeIn(), exit = slideOutVertically { it } + fadeOut()) {
            val bottomActions: @Composable ColumnScope.() -> Unit = {
                if (sketchMode) {
                    InUCarButton(
                        context.getString(R.string.volna3_lab_local_use),
                        {
                            menu = false
                            sketchOpen = true
                        },
                        Modifier.fillMaxWidth(),
                    )
                }
                InUCarButton(
                    context.getString(R.string.volna3_composite_use),
                    {
                        menu = false
                        // Without a photo or a film, the menu simply closes and nothing is handed
                        // off.
                        if (sourceName != null && film != null) {
                            onHandoff?.invoke(sourceName, film.id, handoffHint)
                        }
                    },
                    Modifier.fillMaxWidth(),
                    enabled = prepared != null,
                )
                InUCarButton(
                    context.getString(R.string.volna3_composite_adjust),
                    {
                        menu = false
                        adjust = true
                    },
                    Modifier.fillMaxWidth(),
                    enabled = prepared != null,
                )
            }
            Surface(shape = MaterialTheme.shapes.large, color = MaterialTheme.colorScheme.surfaceContainerHigh, tonalElevation = 3.dp, modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp), content = bottomActions)
            }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // Changing the film restarts only the render stage, because frame and mask are not
            // keyed on it.
            Box(Modifier.weight(2f)) { LabFilmPicker(catalog.films, film) { filmId = it.id } }
            // Clearing the tap falls back to the initial mask, so its choice points can reappear.
            InUCarButton(context.getString(R.string.volna3_lab_photo_reset), {
                tapX = -1f
                tapY = -1f
                menu = false
            }, Modifier.weight(1f), style = InUCarButtonStyle.Secondary)
        }
        InUCarButton(context.getString(R.string.volna3_lab_photo_pick), {
            menu = false
            pick()
        }, Modifier.fillMaxWidth(), style = InUCarButtonStyle.Secondary)
        // Editor callbacks in order: pick another photo, close, then hand off the current photo.
        if (adjust && prepared != null && hasRender && rendered != null && film != null) {
            PlacementEditor(
                prepared,
                rendered,
                film,
                {
                    adjust = false
                    pick()
                },
                { adjust = false },
            ) {
                adjust = false
                if (sourceName != null) onHandoff?.invoke(sourceName, film.id, handoffHint)
            }
        }
        // The handoff uses the name the editor returns, not sourceName.
        if (correct && film != null && sourceName != null && frame != null) {
            CorrectMaskEditor(
                frame,
                film,
                sourceName,
                { correct = false },
            ) {
                correct = false
                onHandoff?.invoke(it, film.id, handoffHint)
            }
        }
    }
    // Composed outside LabLayout so the dialog shows whatever overlay is open; choosing another
    // image reopens the picker.
    if (pickFailed) {
        AlertDialog(
            { pickFailed = false },
            confirmButton = {
                InUCarButton(stringResource(R.string.tryon_choose_other), {
                    pickFailed = false
                    pick()
                }, style = InUCarButtonStyle.Text)
            },
            dismissButton = {
                InUCarButton(stringResource(R.string.volna3_lab_cancel), { pickFailed = false }, style = InUCarButtonStyle.Text)
            },
            title = { Text(stringResource(R.string.volna3_lab_image_failed)) },
            text = { Text(stringResource(R.string.volna3_lab_photo_empty)) },
        )
    }
}
