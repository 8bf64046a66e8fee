/*
 * Renders a scrollable Compose settings screen of stacked cards for stored papers: a storage
 * notice, an unlock toggle, reminder settings and a delete notice. The lock state is hoisted, so
 * the screen only reads requiresUnlock and reports taps through onLockChange. A separate pure
 * predicate combines three flags.
 */
package ru.rennono.inucar.feature.papers.documents

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing

/**
 * Holds no state of its own, so the switch and summary change only after the caller feeds a new
 * requiresUnlock back in.
 */
@Composable
internal fun PapersStorage(requiresUnlock: Boolean, onLockChange: (Boolean) -> Unit) {
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(InUCarSpacing.m)
    ) {
        PaperCard {
            Text(stringResource(R.string.papers_device_storage), fontWeight = FontWeight.Bold)
            Text(stringResource(R.string.papers_device_storage_body), color = InUCarPalette.secondaryText)
        }
        PaperCard {
            // The whole row is toggleable with Role.Switch, so a tap anywhere on it flips the
            // value, and accessibility services announce label and switch as one control.
            Row(
                modifier = Modifier.fillMaxWidth().heightIn(min = InUCarLayout.minimumTarget)
                    .toggleable(requiresUnlock, role = Role.Switch, onValueChange = onLockChange),
                horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(stringResource(R.string.papers_lock_label), modifier = Modifier.weight(1f))
                // Passing null for onCheckedChange makes the Switch display-only, so a tap is
                // handled once by the row rather than by both.
                Switch(requiresUnlock, onCheckedChange = null)
            }
            // The summary follows the current value: true shows papers_lock_summary, false shows
            // papers_lock_disabled.
            Text(
                stringResource(if (requiresUnlock) R.string.papers_lock_summary else R.string.papers_lock_disabled),
                color = InUCarPalette.secondaryText
            )
        }
        PolicyReminderSettings()
        PaperCard {
            Text(stringResource(R.string.papers_delete_title), fontWeight = FontWeight.Bold)
            Text(stringResource(R.string.papers_delete_description), color = InUCarPalette.secondaryText)
        }
    }
}

/**
 * Returns true only when all three flags are true; for example, true, true, false gives false.
 */
fun canAcceptPaperCameraPermission(
    currentAccount: Boolean,
    activePicker: Boolean,
    sameDraft: Boolean
): Boolean = currentAccount && activePicker && sameDraft
