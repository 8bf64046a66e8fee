package ru.rennono.inucar.feature.studiowork

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import java.io.File
import kotlinx.coroutines.flow.catch
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarType

/**
 * Cancel and an outside tap both call onDismiss; enabled only gates the delete button.
 */
@Composable
private fun StudioDamageDeleteConfirmation(
    title: String,
    enabled: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            StudioDangerButton(stringResource(R.string.sw_act_delete), onConfirm, enabled)
        },
        dismissButton = {
            InUCarButton(
                text = stringResource(R.string.sw_cancel),
                onClick = onDismiss,
                style = InUCarButtonStyle.Text,
            )
        },
        title = { Text(title, style = InUCarType.title, modifier = Modifier.semantics { heading() }) },
    )
}

@Composable
private fun StudioDamagePhotoPreview(state: StudioWorkspaceState, name: String, offline: Boolean, onDismiss: () -> Unit) {
    val folder = state.current
    val repository = state.storage
    val fileName = folder?.files?.get(name)
    // Restarts loading whenever the storage, the attachment name or its stored file name changes.
    val fileState = produceState<Result<File>?>(null, repository, name, fileName) {
        // produceState keeps its value across key changes, so this clears the last result;
        // otherwise the old photo would stay shown while the new attachment loads.
        value = null
        // A failing flow becomes a failure Result instead of ending the effect with the exception.
        state.storage.observeAttachment(folder, name)
            .catch { value = Result.failure(it) }
            .collect { value = it }
    }
    // Null both while loading and after a failure; fileState is passed on so the two can be told
    // apart.
    val file = fileState.value?.getOrNull()
    // Keyed on file so each newly loaded file starts again from Loading.
    val readState = remember(file) { mutableStateOf(InUCarStateKind.Loading) }
    val error = stringResource(R.string.sw_act_photo_read_error)
    val loadingText = stringResource(R.string.loading)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            InUCarButton(stringResource(R.string.sw_done), onDismiss, style = InUCarButtonStyle.Text)
        },
        title = { Text(stringResource(R.string.sw_act_photo), style = InUCarType.title) },
        text = { photoPreviewContent(loadingText, file, readState, offline, error, fileState) },
    )
}
