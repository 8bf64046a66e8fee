/*
 * Shows and edits the policy-reminder settings on the papers screen. PapersReminderHost turns the
 * saved notification settings and its own dialog flags into a ReminderControls value and passes it
 * down through a composition local. PolicyReminderSettings reads that value and draws the switches
 * and alerts. Turning reminders on without permission first runs the notification permission
 * request. Changes are written through the scheduler's setSettings and come back through the
 * settings flow. PolicyReminderSettings draws nothing unless it sits inside the host's content.
 */
package ru.rennono.inucar.feature.papers.documents

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import java.util.concurrent.CancellationException

import ru.rennono.inucar.R
import ru.rennono.inucar.feature.notifications.ReminderScheduler
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType
import ru.rennono.inucar.ui.wiring.AccountWiring
import ru.rennono.inucar.ui.wiring.WiringScope

/**
 * The null default makes PolicyReminderSettings return early when no host provides controls.
 */
private val LocalReminderControls = compositionLocalOf<ReminderControls?> { null }

@Composable
fun PapersReminderHost(scope: WiringScope, content: @Composable () -> Unit) {
    val context = LocalContext.current.applicationContext
    // Keyed on the application context, so the scheduler and settings flow are looked up once, not
    // on every recomposition.
    val reminders = remember(context) { ReminderScheduler.get(context) }
    val settings = remember(context) { AccountWiring.notificationSettings(context) }
    val saved by settings.collectAsStateWithLifecycle()
    // True while a permission request is pending; it blocks a second request and disables both
    // switches.
    var asking by remember { mutableStateOf(false) }
    var denied by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }

    // A failed cleanup of old policy reminders is reported through the save-failed alert.
    LaunchedEffect(context) {
        try {
            retireLegacyPolicyReminders(context)
        } catch (failure: CancellationException) {
            // Cancellation is rethrown so that leaving composition stops the cleanup instead of
            // showing the save-failed alert.
            throw failure
        } catch (_: Exception) {
            failed = true
        }
    }

    // Rebuilt on every recomposition; enabled and details always mirror the persisted settings, so
    // a switch moves only once the saved value changes.
    val controls = ReminderControls(
        enabled = saved.policy,
        details = saved.details,
        asking = asking,
        denied = denied,
        failed = failed,
        onEnable = { enabled ->
            if (scope.isCurrent() && !asking) {
                // Only turning reminders on needs permission; turning them off, or turning them on
                // when already permitted, writes directly below.
                if (enabled && !reminders.permitted()) {
                    asking = true
                    scope.permissions.notifications { granted ->
                        asking = false
                        // The result can arrive after this scope stopped being current; asking is
                        // still reset, but nothing is written.
                        if (scope.isCurrent()) {
                            // The grant result and the scheduler's own permission check must both
                            // pass; otherwise policy stays off and the denied alert is raised.
                            if (granted && reminders.permitted()) {
                                reminders.setSettings { it.copy(policy = true) }
                            } else {
                                denied = true
                            }
                        }
                    }
                } else {
                    reminders.setSettings { it.copy(policy = enabled) }
                }
            }
        },
        onDetails = { enabled ->
            if (scope.isCurrent()) reminders.setSettings { it.copy(details = enabled) }
        },
        dismiss = {
            denied = false
            failed = false
        },
    )

    // Every composable inside content, PolicyReminderSettings included, sees these controls.
    CompositionLocalProvider(LocalReminderControls provides controls, content)
}

@Composable
fun PolicyReminderSettings() {
    val controls = LocalReminderControls.current ?: return
    PaperCard {
        ReminderSwitch(
            label = R.string.papers_reminder_enabled,
            checked = controls.enabled,
            enabled = !controls.asking,
            onChange = controls.onEnable,
        )
        Text(
            text = stringResource(
                if (controls.details) R.string.papers_reminder_details_on
                else R.string.papers_reminder_details_off,
            ),
            style = InUCarType.support,
            color = InUCarPalette.secondaryText,
        )
        // The details switch appears only while reminders are on, but the text above always states
        // whether details are shown.
        if (controls.enabled) {
            ReminderSwitch(
                label = R.string.papers_reminder_details,
                checked = controls.details,
                enabled = !controls.asking,
                onChange = controls.onDetails,
            )
        }
    }
    // Both alerts share dismiss, which clears both flags at once.
    if (controls.denied) {
        PaperAlert(
            R.string.papers_reminder_denied,
            R.string.papers_reminder_denied_help,
            controls.dismiss,
        )
    }
    if (controls.failed) {
        PaperAlert(
            R.string.papers_save_failed,
            R.string.papers_save_failed_help,
            controls.dismiss,
        )
    }
}

@Composable
private fun ReminderSwitch(
    label: Int,
    checked: Boolean,
    enabled: Boolean,
    onChange: (Boolean) -> Unit,
) {
    // The whole row is toggleable, so tapping the label flips the value too, and the row is at
    // least the minimum touch target high.
    Row(
        modifier = Modifier
            .heightIn(min = InUCarLayout.minimumTarget)
            .toggleable(
                value = checked,
                enabled = enabled,
                role = Role.Switch,
                onValueChange = onChange,
            ),
        horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(stringResource(label), Modifier.weight(1f))
        // A null onCheckedChange leaves clicks to the row, so each tap is handled once.
        Switch(checked, null, enabled = enabled)
    }
}
