/*
 * Renders one dossier section as a collapsible card with a header, a status pill and a body chosen
 * by status. The body shows the section's rows when it is Available, an offline warning, or a
 * localized state message that can include a running seconds counter while work is under way.
 * Links below the body offer photo import, retry and confirmation, each enabled only when the
 * matching work flag allows it.
 */
package ru.rennono.inucar.feature.dossier

import android.os.SystemClock
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.collapse
import androidx.compose.ui.semantics.expand
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.LayoutDirection
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType

@Composable
internal fun ClassicSection(
    kind: String, title: Int, section: JsonObject?, status: ClassicStatus, modifier: Modifier,
    onDetails: () -> Unit, onCheck: () -> Unit, onManualCheck: () -> Unit, onImport: () -> Unit,
    freshFines: Set<String>, working: Boolean, otherWorking: Boolean, failed: Boolean, onRetryPolicy: () -> Unit,
) {
    // The card starts expanded, and rememberSaveable keeps the user's choice across recomposition
    // and configuration changes.
    var expanded by rememberSaveable { mutableStateOf(true) }
    val haptic = LocalHapticFeedback.current
    val items = classicRows(section)
    // Whole seconds since the work started, updated once a second while working.
    val elapsed by produceState(0, working) {
        // Resetting to 0 first means every new working period counts from zero, and a finished one
        // shows 0 rather than the last count.
        value = 0
        if (!working) return@produceState
        val startedAt = SystemClock.elapsedRealtime()
        // The first tick lands after a full second, so the counter reads 0, then 1, 2 and so on,
        // with no early jump.
        delay(1000)
        while (true) {
            value = ((SystemClock.elapsedRealtime() - startedAt) / 1000).toInt()
            delay(1000)
        }
    }
    // Offline applies only while awaiting, and only when the section's own status text says
    // "offline". It replaces the usual message with a warning.
    val offline = status == ClassicStatus.Awaiting && section?.textAt("status") == "offline"
    // The message resource gets elapsed as its format argument. For example, after 5 seconds of
    // work a counting message can show 5.
    val message = if (offline) null else classicStateMessage(kind, status, elapsed)?.let { stringResource(it, elapsed) }
    InUCarCard(
        modifier = modifier.testTag("inucar-dossier-section-$kind"),
    ) {
        // Merging descendants lets accessibility services read the header, pill and body of the
        // card as one node.
        Column(Modifier.fillMaxWidth().semantics(mergeDescendants = true) {}, Arrangement.spacedBy(InUCarSpacing.s)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
                DossierDisclosureHeader(stringResource(title), expanded, onExpandedChange = { wantExpanded ->
                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove); expanded = wantExpanded
                })
                StatusPill(status, text = classicStatusLabel(status, offline))
            }
            // The skeleton placeholder shows on its own line above whatever the when block below
            // picks for the awaiting state.
            if (expanded && status == ClassicStatus.Awaiting) {
                R80Skeleton()
            }
            if (expanded) {
                // The first matching branch wins, so an Available section shows only its rows,
                // even if a state message exists.
                when {
                    // Only the first row is emphasized, and a row is marked fresh when its first
                    // value is in freshFines.
                    status == ClassicStatus.Available -> items.forEachIndexed { index, row ->
                        ClassicRow(row.first, row.second, Icons.AutoMirrored.Filled.OpenInNew, emphasized = index == 0, fresh = row.first in freshFines)
                    }
                    offline -> MessageLine(stringResource(R.string.inucar_dossier_24h_offline), MessageTone.Warning)
                    message != null -> MessageLine(message, if (status == ClassicStatus.Rejected) MessageTone.Error else MessageTone.Neutral)
                }
                // Photo import shows for rejected sections that are flagged manual, and for the
                // fines section even without the flag.
                if (status == ClassicStatus.Rejected && (section?.booleanAt("manual") == true || kind == "fines")) {
                    ActionLink(stringResource(R.string.inucar_dossier_import_from_photo), onClick = onImport, enabled = !otherWorking)
                }
                if (failed) ActionLink(stringResource(R.string.inucar_dossier_retry), onClick = onRetryPolicy, enabled = !otherWorking)
                // Confirmation is blocked only while this section is working, unlike the import
                // and retry links, which are blocked by other work.
                if (status == ClassicStatus.Confirm) ActionLink(stringResource(R.string.inucar_dossier_confirm_action), onClick = onManualCheck, enabled = !working)
            }
        }
    }
}
