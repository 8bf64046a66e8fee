/*
 * Shows a reminder settings card for the service or detailing family, with a clock helper that
 * supplies the current instant. The toggle writes that family's flag into the scheduler's shared
 * settings, asking the host for notification permission first when needed. The status line comes
 * from the saved flag, the current permission, the queued touches that match the expected ones,
 * and whether future touches exist. It is then turned into text, with an optional overdue note and
 * a dialog shown when permission is missing. rememberServiceClock keeps the `now` that callers
 * pass in up to date.
 */
package ru.rennono.inucar.feature.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import java.time.Instant
import java.time.ZoneId

import ru.rennono.inucar.R
import ru.rennono.inucar.feature.account.AppLanguage
import ru.rennono.inucar.feature.notifications.ReminderScheduler
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle

/**
 * Each recomposition rereads scheduler.permitted(), so a permission granted in system settings
 * changes the status on the next composition.
 */
@Composable
fun ServiceReminderSettings(
    family: ReminderFamily,
    queued: List<ReminderTouch>,
    hasRecords: Boolean,
    expected: List<ReminderTouch>,
    now: Instant,
    zone: ZoneId,
    documentsAllowed: Boolean = true,
    overdueNote: String? = null,
) {
    val context = LocalContext.current
    val host = LocalServiceHost.current
    // Keyed by context, so recomposition reuses the same scheduler instead of calling get again.
    val scheduler = remember(context) { ReminderScheduler.get(context) }
    // Collection pauses while the lifecycle is below STARTED; each emitted settings value
    // recomposes the card.
    val saved by scheduler.settings.collectAsStateWithLifecycle()
    val isService = family == ReminderFamily.Service
    // Both families live in one settings object, so every write below copies only this family's
    // field.
    val reminder = if (isService) saved.service else saved.detailing
    // Keyed by family, so switching family drops any pending request flag and notice.
    var requesting by remember(family) { mutableStateOf(false) }
    var permissionNotice by remember(family) { mutableStateOf(false) }

    ServiceCard(R.string.service_reminder) {
        ServiceToggle(
            stringResource(
                if (isService) R.string.service_rem_toggle else R.string.service_detail_rem_toggle,
            ),
            reminder,
        ) { enabled ->
            if (requesting) return@ServiceToggle
            // Clears the previous notice before a new attempt.
            permissionNotice = false
            // Turning off never asks for permission: enabled=false writes false straight away.
            if (!enabled || scheduler.permitted()) {
                scheduler.setSettings { if (isService) it.copy(service = enabled) else it.copy(detailing = enabled) }
            } else {
                // With no request hook there is no way to ask, so the dialog opens and the setting
                // stays unchanged.
                val request = host.requestNotifications
                if (request == null) permissionNotice = true else {
                    // Blocks further taps until the callback runs, so only one request is pending
                    // at a time.
                    requesting = true
                    request { granted ->
                        requesting = false
                        // The request flag is cleared first, but a result that arrives after the
                        // host has changed is dropped without saving anything.
                        if (!host.isCurrent()) return@request
                        // A grant counts only if the scheduler also reports permission, so a
                        // denial saves false and opens the dialog.
                        val allowed = granted && scheduler.permitted()
                        scheduler.setSettings { if (isService) it.copy(service = allowed) else it.copy(detailing = allowed) }
                        permissionNotice = !allowed
                    }
                }
            }
        }

        val activeQueued = matchingQueuedServiceTouches(queued, expected, now)
        val status = reminderDisplay(
            enabled = reminder,
            allowed = reminderAllowed(family, true, scheduler.permitted(), documentsAllowed),
            hasRecords = hasRecords,
            queued = activeQueued,
            hasFutureTouches = expected.isNotEmpty(),
        )
        // Each status maps to family-specific text, except Scheduled and Placing, which share one
        // string for both families.
        val settingsNotice = when (status) {
            ReminderDisplay.Off -> stringResource(
                if (isService) R.string.service_rem_off else R.string.service_detail_rem_off,
            )
            ReminderDisplay.Blocked -> stringResource(
                if (isService) R.string.service_rem_denied else R.string.service_detail_rem_blocked,
            )
            ReminderDisplay.Scheduled -> {
                val language = AppLanguage.current()
                // Lists each active queued touch's fire date as a local date in zone, for example
                // two touches give "dayMonth, dayMonth".
                stringResource(
                    R.string.service_rem_set,
                    activeQueued.joinToString(", ") { touch ->
                        language.dayMonth(touch.fire.atZone(zone).toLocalDate())
                    },
                )
            }
            ReminderDisplay.Waiting -> stringResource(
                if (isService) R.string.service_rem_wait else R.string.service_detail_rem_wait,
            )
            ReminderDisplay.Placing -> stringResource(R.string.service_rem_placing)
            ReminderDisplay.NoDates -> {
                // Without dates the overdue note, when given, replaces the status text.
                overdueNote ?: stringResource(
                    if (isService) R.string.service_rem_wait else R.string.service_detail_rem_no_due,
                )
            }
        }
        ServiceNote(settingsNotice)
        // NoDates already shows the overdue note in place of the status, so it is added here only
        // in the other cases, and only while the reminder is on.
        if (
            reminder &&
            overdueNote != null &&
            status != ReminderDisplay.NoDates
        ) {
            ServiceNote(overdueNote)
        }
        if (permissionNotice) {
            // Dismissing and pressing the button both just clear the notice.
            AlertDialog(
                onDismissRequest = { permissionNotice = false },
                confirmButton = {
                    InUCarButton(
                        stringResource(R.string.service_close),
                        { permissionNotice = false },
                        style = InUCarButtonStyle.Text,
                    )
                },
                title = { Text(stringResource(R.string.permission_rationale_title)) },
                text = {
                    Text(
                        stringResource(
                            if (isService) R.string.service_rem_denied else R.string.service_detail_rem_denied,
                        ),
                    )
                },
            )
        }
    }
}

/**
 * Callers recompose whenever the stored instant is replaced.
 */
@Composable
fun rememberServiceClock(): Instant {
    // Registering on the application context lets the receiver outlive any single activity context
    // until dispose.
    val context = LocalContext.current.applicationContext
    var now by remember { mutableStateOf(Instant.now()) }
    // Time passes without any broadcast, so returning to the screen takes a fresh reading.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { now = Instant.now() }
    // Refresh when the date, time, time zone or locale changes while the screen is shown.
    DisposableEffect(context) {
        val updates = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                now = Instant.now()
            }
        }
        val filter = IntentFilter()
        filter.addAction("android.intent.action.DATE_CHANGED")
        filter.addAction("android.intent.action.TIME_SET")
        filter.addAction("android.intent.action.TIMEZONE_CHANGED")
        filter.addAction("android.intent.action.LOCALE_CHANGED")
        ContextCompat.registerReceiver(context, updates, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        // Unregisters the same receiver object when the effect leaves composition or the context
        // key changes.
        onDispose { context.unregisterReceiver(updates) }
    }
    return now
}
