/*
 * A text button that starts a vehicle check. It is enabled unless isBusy reports the busy state.
 * On tap it calls setOpened and setLoading on the busy and open states, then runs
 * VehicleCheckService.openCheck in the given coroutine scope.
 */
package ru.rennono.inucar.feature.dossier

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.rennono.inucar.R

@Composable
private fun StartCheckTextButton(
    open: MutableState<Boolean>,
    scope: CoroutineScope,
    session: VehicleCheckSession?,
    plate: String,
    commissionAccepted: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) {
    TextButton(
        enabled = !isBusy(busy),
        onClick = remember(open, scope, session, plate, commissionAccepted) {
            { onTextButtonClick(scope, busy, open, session, plate, commissionAccepted) }
        },
        content = { Text(stringResource(R.string.garage_check_go)) },
    )
}

private fun onTextButtonClick(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    open: MutableState<Boolean>,
    session: VehicleCheckSession?,
    plate: String,
    commissionAccepted: MutableState<Boolean>,
) {
    setOpened(busy, true)
    setLoading(open, false)
    // Both state calls run synchronously inside the click. The check itself runs later in the
    // scope, and it receives the same state holders so it can update them when it ends.
    scope.launch {
        VehicleCheckService.openCheck(session, plate, open, busy, commissionAccepted)
    }
}
