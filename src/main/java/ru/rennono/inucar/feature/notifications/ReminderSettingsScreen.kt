/*
 * Renders the reminder settings page. It reads the notification settings and permission state from
 * AccountWiring flows, and the revision and per-kind statuses from ReminderScheduler. Each toggle
 * writes back through scheduler.setSettings. Turning on most reminder kinds also runs the shared
 * request lambda, which may launch the frame scope's notification permission prompt and then call
 * scheduler.refresh(). The permission area at the top shows either an allow button or a link to
 * system settings, chosen by canPrompt.
 */
package ru.rennono.inucar.feature.notifications

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.LocalFrameScope
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType
import ru.rennono.inucar.ui.design.InUCarWarmCanvas
import ru.rennono.inucar.ui.wiring.AccountWiring

/**
 * resultSettings is a slot that receives the same request lambda as the toggles, so content placed
 * there can start the permission prompt. It defaults to drawing nothing.
 */
@Composable
fun ReminderSettingsScreen(
    resultSettings: @Composable (onRequest: () -> Unit) -> Unit = {},
    onBack: () -> Unit,
) {
    // System back goes to the same onBack as the on-screen back button.
    BackHandler(onBack = onBack)
    val context = LocalContext.current
    val scope = LocalFrameScope.current
    val scheduler = remember(context) { ReminderScheduler.get(context) }
    val settings by remember(context) {
        AccountWiring.notificationSettings(context)
    }.collectAsStateWithLifecycle()
    // The initial value comes from scheduler.permitted(), so the first frame shows the scheduler's
    // current answer before the flow emits.
    val permissionGranted by remember(context) {
        AccountWiring.notificationPermissions(context)
    }.collectAsStateWithLifecycle(initialValue = scheduler.permitted())
    val revision by scheduler.revision.collectAsStateWithLifecycle()
    val statuses by scheduler.statuses.collectAsStateWithLifecycle()
    // Re-evaluated whenever the scheduler reports a new revision.
    val canPrompt = remember(revision) {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            !scheduler.wasAsked() &&
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS,
            ) != PackageManager.PERMISSION_GRANTED
    }
    // Toggle callbacks capture this lambda, so it is rebuilt when canPrompt, scheduler or scope
    // changes.
    val request = remember(canPrompt, scheduler, scope) {
        {
            // wasAsked() is checked again at tap time because canPrompt can be stale within a
            // revision. If scope, permissions or the notifications launcher is null, the tap does
            // nothing. refresh() is passed as the completion callback.
            if (canPrompt && !scheduler.wasAsked()) {
                scope?.permissions?.notifications?.invoke { scheduler.refresh() }
            }
        }
    }
    InUCarWarmCanvas(Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .widthIn(max = InUCarLayout.contentMaxWidth)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(InUCarSpacing.pageInset),
            verticalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
        ) {
            InUCarButton(
                text = stringResource(R.string.back),
                onClick = onBack,
                style = InUCarButtonStyle.Text,
            )
            Text(
                text = stringResource(R.string.profil_notifications),
                style = InUCarType.title,
                modifier = Modifier.semantics { heading() },
            )
            // There are three outcomes. If the permission is granted, nothing is shown here. If it
            // is not granted and canPrompt is true, the allow button appears. If it is not granted
            // and canPrompt is false, an explanation and a settings shortcut appear.
            if (!permissionGranted) {
                if (canPrompt) {
                    InUCarButton(
                        text = stringResource(R.string.profil_notifications_allow),
                        onClick = request,
                        style = InUCarButtonStyle.Secondary,
                    )
                } else {
                    Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
                        Text(
                            text = stringResource(R.string.profil_notifications_disabled),
                            color = InUCarPalette.secondaryText,
                            style = InUCarType.support,
                        )
                        InUCarButton(
                            text = stringResource(R.string.profil_notifications_open_settings),
                            onClick = remember(context) {
                                {
                                    // The package extra makes the intent open this app's own
                                    // notification settings page rather than a general one.
                                    context.startActivity(
                                        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName),
                                    )
                                }
                            },
                            style = InUCarButtonStyle.Secondary,
                        )
                    }
                }
            }
            // The slot is placed between the permission area and the toggle card.
            resultSettings(request)
            InUCarCard(Modifier.fillMaxWidth()) {
                ReminderToggle(
                    R.string.profil_reminders_documents,
                    settings.documents,
                    change = remember(scheduler, request) {
                        { enabled ->
                            scheduler.setSettings { it.copy(documents = enabled) }
                            // Only switching a kind on asks for permission; switching it off just
                            // saves the setting.
                            if (enabled) request()
                        }
                    },
                )
                // The third argument ties this toggle's enabled state to settings.documents. When
                // documents is off, the row still shows settings.policy but cannot be changed.
                ReminderToggle(
                    R.string.profil_reminders_osago,
                    settings.policy,
                    settings.documents,
                    change = remember(scheduler, request) {
                        { enabled ->
                            scheduler.setSettings { it.copy(policy = enabled) }
                            if (enabled) request()
                        }
                    },
                )
                // The "no due" note appears only when the kind is enabled, the permission is
                // granted and the status is exactly false. A missing status entry yields null,
                // which shows nothing.
                if (
                    settings.enabled(ReminderKind.Policy) &&
                    permissionGranted &&
                    statuses[ReminderKind.Policy] == false
                ) {
                    Text(text = stringResource(R.string.profil_reminders_no_due))
                }
                // This toggle depends on settings.enabled(Policy) rather than a raw flag. Its
                // callback never calls request, so the remembered lambda is keyed only on
                // scheduler.
                ReminderToggle(
                    R.string.profil_reminders_osago_details,
                    settings.details,
                    settings.enabled(ReminderKind.Policy),
                    change = remember(scheduler) {
                        { enabled ->
                            scheduler.setSettings { it.copy(details = enabled) }
                        }
                    },
                )
                // Like the policy toggle, this one is locked while documents is off.
                ReminderToggle(
                    R.string.profil_reminders_service,
                    settings.service,
                    settings.documents,
                    change = remember(scheduler, request) {
                        { enabled ->
                            scheduler.setSettings { it.copy(service = enabled) }
                            if (enabled) request()
                        }
                    },
                )
                // Same rule as the policy note, applied to ReminderKind.Service.
                if (
                    settings.enabled(ReminderKind.Service) &&
                    permissionGranted &&
                    statuses[ReminderKind.Service] == false
                ) {
                    Text(text = stringResource(R.string.profil_reminders_no_due))
                }
                // No enabled argument is passed, so this toggle stays interactive whatever
                // documents is set to.
                ReminderToggle(
                    R.string.profil_coverage_reminder,
                    settings.detailing,
                    change = remember(scheduler, request) {
                        { enabled ->
                            scheduler.setSettings { it.copy(detailing = enabled) }
                            if (enabled) request()
                        }
                    },
                )
            }
        }
    }
}

/**
 * The whole row is a single toggleable target with Role.Switch, so accessibility services announce
 * one switch. Taps anywhere in the row call change with the inverted value. heightIn keeps the row
 * at least primaryTarget tall even with short labels.
 */
@Composable
private fun ReminderToggle(
    label: Int,
    checked: Boolean,
    enabled: Boolean = true,
    change: (Boolean) -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = InUCarLayout.primaryTarget)
            .toggleable(
                value = checked,
                enabled = enabled,
                role = Role.Switch,
                onValueChange = change,
            ),
        horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the label take the free width, which keeps the switch pinned to the
        // row's end.
        Text(
            text = stringResource(label),
            modifier = Modifier.weight(1f),
        )
        // onCheckedChange is null, so the Switch only displays the state and taps are handled by
        // the row's toggleable. This avoids a second, separately focusable control.
        Switch(
            checked = checked,
            onCheckedChange = null,
            enabled = enabled,
        )
    }
}
