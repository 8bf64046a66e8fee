package ru.rennono.inucar.feature.studiowork

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle

@Composable
private fun ColumnScope.StudioClientCardContent(
    client: StudioClient,
    editing: MutableState<Boolean>,
    canEdit: Boolean,
    context: Context,
) {
    // A blank phone hides both the label and the call button, so dialling is never offered with an
    // empty number.
    client.phone.takeIf { it.isNotBlank() }?.let { phone ->
        LabeledText(R.string.sw_phone, phone)
        InUCarButton(
            stringResource(R.string.sw_call),
            onClick = { dialStudio(context, phone) },
            style = InUCarButtonStyle.Text,
        )
    }
    // Null and blank values are treated alike and skip the row.
    client.organization?.takeIf { it.isNotBlank() }?.let { LabeledText(R.string.sw_organization, it) }
    client.inn?.takeIf { it.isNotBlank() }?.let { LabeledText(R.string.sw_inn, it) }
    if (client.comment.isNullOrBlank().not()) LabeledText(R.string.sw_client_note, client.comment)
    // The button is always shown but disabled when canEdit is false.
    InUCarButton(
        stringResource(R.string.sw_client_edit),
        onClick = { setClientEditVisible(editing, true) },
        enabled = canEdit,
        style = InUCarButtonStyle.Text,
    )
}

private fun carSelected(onCarSelected: (String) -> Unit, car: StudioCar) {
    onCarSelected(car.id)
}

private fun removeClientAction(state: StudioWorkspaceState, client: StudioClient, onDone: () -> Unit) {
    state.removeClient(client.id, onDone)
}

private fun saveClientAction(
    state: StudioWorkspaceState,
    editing: MutableState<Boolean>,
    changed: StudioClient,
) {
    // The editor is hidden only inside the completion callback, so it stays open until saveClient
    // invokes that callback.
    state.saveClient(changed) { setClientEditVisible(editing, false) }
}

// Falls back to the generic car label for a blank title and appends the year when it is known.
@Composable
private fun studioCarTitle(car: StudioCar): String = (car.title.takeIf { it.isNotBlank() } ?: stringResource(R.string.sw_car))
    .let { base -> car.year?.let { stringResource(R.string.sw_car_title_year, base, it) } ?: base }
