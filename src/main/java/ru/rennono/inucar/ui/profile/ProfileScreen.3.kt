/*
 * Shows a secondary button that calls the view model's continueWithoutSignIn when tapped, with a
 * note stacked beneath it.
 */
package ru.rennono.inucar.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.InUCarViewModel
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarSpacing

// Secondary button to keep using the app without signing in, with a note below it.
@Composable
private fun ContinueLocally(model: InUCarViewModel, modifier: Modifier = Modifier) {
    // Read here because stringResource is composable and can't be called inside the non-composable
    // semantics block below.
    val hint = stringResource(R.string.profil_continue_local_hint)
    Column(
        verticalArrangement = Arrangement.spacedBy(InUCarSpacing.S),
    ) {
        // The caller's modifier goes on the button rather than the Column, so outside sizing or
        // placement affects only the button.
        InUCarButton(
            text = stringResource(R.string.profil_continue_local),
            onClick = model::continueWithoutSignIn,
            style = InUCarButtonStyle.Secondary,
            modifier = modifier.semantics(mergeDescendants = false) {
                // Gives accessibility services the hint as the click action's label; the null
                // action adds no handler, so taps still go to onClick above.
                onClick(label = hint, action = null)
            },
        ) {
            // The description is null because the button text already names the action.
            Icon(imageVector = Icons.Outlined.Phone, contentDescription = null)
        }
        ProfileNote(R.string.profil_continue_local_note)
    }
}
