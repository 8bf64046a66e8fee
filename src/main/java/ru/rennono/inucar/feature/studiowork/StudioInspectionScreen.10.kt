package ru.rennono.inucar.feature.studiowork

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import java.io.File
import kotlin.reflect.KFunction
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateKind

@Composable
private fun StudioDamagePhotoPreviewContent(
    loadingLabel: String,
    localPhoto: File?,
    photoPreviewErrorKind: MutableState<InUCarStateKind?>,
    canSync: Boolean,
    syncHint: String,
    preparedPhoto: Result<File>?,
) {
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
    ) {
        // A null result means the photo is still being prepared. This check comes before the
        // localPhoto check, so loading takes precedence.
        if (preparedPhoto == null) {
            InUCarState(
                InUCarStateKind.Loading,
                loadingLabel,
            )
        } else if (localPhoto != null) {
            // A recorded Error drops the image from composition, so loading is not retried until
            // the kind is set back to null or another value.
            photoPreviewErrorKind.value.let { previewErrorKind ->
                if (previewErrorKind != InUCarStateKind.Error) {
                    val photoDescription = stringResource(R.string.sw_act_photo_description)
                    AsyncImage(
                        model = localPhoto,
                        contentDescription = photoDescription,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 360.dp),
                        contentScale = ContentScale.Fit,
                        onSuccess = { photoPreviewErrorKind.value = null },
                        onError = { photoPreviewErrorKind.value = InUCarStateKind.Error },
                    )
                }
                // Reads the state again instead of the captured value. A non-Error kind such as
                // Loading shows below the image, and an Error shows in its place.
                photoPreviewErrorKind.value.takeIf { it != null }?.let { errorKind ->
                    InUCarState(
                        errorKind,
                        if (errorKind == InUCarStateKind.Loading) loadingLabel else syncHint,
                    )
                }
            }
        } else if (canSync && preparedPhoto.isSuccess) {
            // The photo exists only locally and has not been synced yet
            InUCarState(
                InUCarStateKind.Offline,
                stringResource(R.string.offline_local),
                actionLabel = syncHint,
            )
        } else {
            // Covers a failed preparation, or a missing local file when syncing is unavailable.
            InUCarState(InUCarStateKind.Error, syncHint)
        }
    }
}

private fun StudioInspectionScreenSetText(
    updateJob: MutableState<String?>,
    `value`: String?,
) {
    updateJob.value = `value`
}

/**
 * Reading the value during composition makes the caller recompose when it changes.
 */
internal fun StudioInspectionScreenStateAction(display: State<KFunction<Unit>>): KFunction<Unit> = display.value

internal fun StudioInspectionScreenStateAction2(display: State<KFunction<Unit>>): KFunction<Unit> = display.value

internal fun StudioInspectionScreenMarks(display: State<List<StudioDamageMark>>): List<StudioDamageMark> = display.value

private fun setStudioDamageDialogValue(
    actionId: MutableState<String?>,
    `value`: String?,
) {
    actionId.value = `value`
}

private fun setStudioDamageDialogNote(
    actionId: MutableState<String?>,
    `value`: String?,
) {
    actionId.value = `value`
}

private fun setStudioDamageDialogPlace(
    actionId: MutableState<String?>,
    `value`: String?,
) {
    actionId.value = `value`
}

private fun setStudioDamageDialogTitle(
    placeholder: MutableState<String?>,
    `value`: String?,
) {
    placeholder.value = `value`
}

internal fun StudioDamageDialogAction(display: State<KFunction<Unit>>): KFunction<Unit> = display.value

private fun StudioDamagePhotoPreviewResult(result: State<Result<File>?>): Result<File>? = result.value

private fun StudioDamagePhotoPreviewSetKind(
    photoPreviewErrorKind: MutableState<InUCarStateKind?>,
    `value`: InUCarStateKind?,
) {
    photoPreviewErrorKind.value = `value`
}
