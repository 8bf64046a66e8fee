/*
 * Compose dialogs and a gesture wrapper for the try-on lab photo flow. TryOnPanZoom scales and
 * moves any content with pinch and drag. PlacementEditor shows a rendered film placement and hands
 * every decision back through callbacks. CorrectMaskEditor turns a tap into a confirmed mask,
 * recolours the frame, and on "use" saves the recoloured bitmap on the IO dispatcher before
 * reporting the stored name. The mask work runs in produceState, keyed on the frame, the film and
 * the tapped point, so each new tap restarts it.
 */
package ru.rennono.inucar.feature.tryon

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle

/** Pinch to zoom (1x to 4x) and drag the zoomed picture. */
@Composable
internal fun TryOnPanZoom(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // Scale stays within 1 to 4; the two offsets are reset to zero whenever scale is back at
    // exactly 1, so an unzoomed picture always sits unshifted.
    var scale by remember { mutableFloatStateOf(1f) }
    var offsetX by remember { mutableFloatStateOf(0f) }
    var offsetY by remember { mutableFloatStateOf(0f) }
    Box(
        modifier
            .pointerInput(Unit) {
                // Zoom is a per-event factor that multiplies the current scale and is then
                // clamped. For example, scale 3 times a pinch factor of 1.5 gives 4.5, which is
                // clamped to 4.
                detectTransformGestures { _, pan, zoom, _ ->
                    scale = (scale * zoom).coerceIn(1f, 4f)
                    // The check reads the scale already updated in this event, so pinching back
                    // down to 1 also recentres at once. While zoomed, the pan in pixels is added
                    // without any bound.
                    offsetX = if (scale == 1f) 0f else offsetX + pan.x
                    offsetY = if (scale == 1f) 0f else offsetY + pan.y
                }
            }
            .graphicsLayer(scaleX = scale, scaleY = scale, translationX = offsetX, translationY = offsetY),
    ) { content() }
}

/** The placement of the film on the photo: use it, pick another photo or go back. */
@Composable
internal fun PlacementEditor(
    prepared: PreparedTryOnPhotoMask,
    rendered: Bitmap,
    film: Film,
    onPickOther: () -> Unit,
    onClose: () -> Unit,
    onUse: () -> Unit,
) {
    // Dismissing the dialog by tapping outside it or pressing back runs onClose, the same as the
    // cancel button.
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(stringResource(R.string.volna3_lab_photo_placement)) },
        text = {
            Column {
                Text(stringResource(R.string.volna3_lab_photo_colored, film.labDisplayName))
                Image(rendered.asImageBitmap(), film.labDisplayName, Modifier.fillMaxWidth().heightIn(max = 360.dp), contentScale = ContentScale.Fit)
                // The silhouette note appears only when the prepared mask reports no protected
                // parts.
                if (!prepared.hasProtectedParts) Text(stringResource(R.string.volna3_lab_photo_silhouette))
            }
        },
        confirmButton = { InUCarButton(stringResource(R.string.volna3_composite_use), onUse) },
        dismissButton = {
            Column {
                InUCarButton(stringResource(R.string.volna3_lab_photo_pick), onPickOther, style = InUCarButtonStyle.Text)
                InUCarButton(stringResource(R.string.volna3_lab_cancel), onClose, style = InUCarButtonStyle.Text)
            }
        },
    )
}

/**
 * Picks the car by a tap when detection chose another object: the tapped region is recoloured,
 * and "use" keeps the result as a new photo whose name goes back.
 */
@Composable
internal fun CorrectMaskEditor(
    frame: LabPhotoFrame,
    film: Film,
    sourceName: String,
    onClose: () -> Unit,
    onUse: (String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The tapped point is keyed on sourceName, so a different source photo starts with no point.
    var point by remember(sourceName) { mutableStateOf<LocalMaskPoint?>(null) }
    var saving by remember { mutableStateOf(false) }
    var saveFailed by remember { mutableStateOf(false) }
    // Value states: the initial success(null) means no tap yet, null means a mask is being
    // computed, success(bitmap) is the recoloured frame, success(null) after a tap means the mask
    // was not Ready, and failure holds the thrown error. With no point, the producer returns
    // without touching the value.
    val corrected by produceState<Result<Bitmap?>?>(Result.success(null), frame, film, point) {
        val target = point ?: return@produceState
        // Clearing to null first makes the dialog show the masking text while the confirmation
        // runs.
        value = null
        // loadForTryOn rethrows cancellation, so a run cancelled by a newer tap never stores a
        // failure.
        value = loadForTryOn {
            (tryOnLabConfirmedMask(frame, target) as? LabPhotoMask.Ready)?.let { recolorLabFrame(frame.bitmap, it.prepared, film) }
        }
    }
    // Null while the mask is computing, after a failure, or when no Ready mask came back.
    val result = corrected?.getOrNull()
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(stringResource(R.string.volna3_lab_target_select)) },
        text = {
            Column {
                // The recoloured result replaces the original frame as soon as it exists.
                // Returning true from onTarget accepts the tap.
                LabFrameImage(result ?: frame.bitmap, stringResource(R.string.volna3_lab_photo_description), onTarget = { point = it; true })
                // Order matters here: computing comes first, then failure, then unavailable. The
                // last case needs a tapped point, so nothing shows before the first tap.
                when {
                    corrected == null -> Text(stringResource(R.string.volna3_lab_masking))
                    corrected?.isFailure == true -> Text(stringResource(R.string.volna3_lab_mask_failed))
                    point != null && result == null -> Text(stringResource(R.string.volna3_lab_mask_unavailable))
                }
                if (saveFailed) Text(stringResource(R.string.tryon_storage_error))
            }
        },
        confirmButton = {
            InUCarButton(
                stringResource(R.string.volna3_composite_use),
                {
                    // The button is also disabled without a result; this guard covers a click that
                    // lands as the result goes away.
                    val bitmap = result ?: return@InUCarButton
                    saving = true
                    scope.launch {
                        // The bitmap is stored through tryOnLabPreview on IO. Any failure becomes
                        // a null name, which sets saveFailed and keeps the dialog open.
                        val name = loadForTryOn { withContext(Dispatchers.IO) { tryOnLabPreview(context, bitmap) } }.getOrNull()
                        saving = false
                        // A successful save clears an earlier save error before onUse receives the
                        // name.
                        saveFailed = name == null
                        if (name != null) onUse(name)
                    }
                },
                enabled = result != null && !saving,
            )
        },
        dismissButton = { InUCarButton(stringResource(R.string.volna3_lab_cancel), onClose, style = InUCarButtonStyle.Text) },
    )
}
