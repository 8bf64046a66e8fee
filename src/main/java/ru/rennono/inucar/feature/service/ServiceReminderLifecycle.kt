package ru.rennono.inucar.feature.service

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.feature.account.AppLanguage
import ru.rennono.inucar.feature.notifications.ReminderKind
import ru.rennono.inucar.feature.notifications.ReminderScheduler
import ru.rennono.inucar.feature.notifications.reminderWorkName

/**
 * Observes the enqueued service and detailing reminder work of the given vehicle
 * and exposes it as reminder touches in [zone]. The collected state restarts from
 * an empty value whenever the observed flow is recreated.
 */
@Composable
fun rememberServiceReminderQueue(
    local: LocalRecords,
    zone: ZoneId,
    vehicleId: String?
): ReminderUiState {
    val context = LocalContext.current.applicationContext
    // A new flow is built when the records, zone or vehicle change.
    val queue = remember(local, context, zone, vehicleId) {
        val manager = WorkManager.getInstance(context)
        val scope = ReminderScheduler.scope(local)
        combine(
            manager.observeQueuedWork(scope, vehicleId, ReminderKind.Service),
            manager.observeQueuedWork(scope, vehicleId, ReminderKind.Detailing)
        ) { service, detailing ->
            ReminderUiState(
                service = queuedServiceTouches(service, zone),
                detailing = queuedServiceTouches(detailing, zone)
            )
        }
    }
    // Keying on queue restarts collection, from an empty state, whenever remember builds a new
    // flow.
    val state by key(queue) {
        queue.collectAsStateWithLifecycle(initialValue = ReminderUiState())
    }
    return state
}

// Pairs each lead with the next run time of its enqueued work, or null when none is enqueued.
private fun WorkManager.observeQueuedWork(
    scope: String,
    vehicleId: String?,
    kind: ReminderKind
) = combine(
    kind.leads.map { lead ->
        getWorkInfosForUniqueWorkFlow(
            reminderWorkName(scope, kind, lead, vehicleId)
        ).map { infos ->
            lead to infos.firstOrNull { it.state == WorkInfo.State.ENQUEUED }
                ?.nextScheduleTimeMillis
        }
    }
) { results -> results.toList() }

/**
 * Drops leads with no enqueued work, negative times and Long.MAX_VALUE, which WorkManager reports
 * when no run is scheduled. Output is ordered by fire time.
 */
fun queuedServiceTouches(
    slots: List<Pair<Int, Long?>>,
    zone: ZoneId
): List<ReminderTouch> = slots
    .mapNotNull { (lead, fireAtMillis) ->
        val instant = fireAtMillis
            ?.takeUnless { it < 0L || it == Long.MAX_VALUE }
            ?.let(Instant::ofEpochMilli)
            ?: return@mapNotNull null
        // The target is the local fire date plus the lead in days; a lead of 3 firing on some day
        // in zone targets the date three days later.
        ReminderTouch(
            lead = lead,
            fire = instant,
            target = instant.atZone(zone).toLocalDate().plusDays(lead.toLong())
        )
    }
    .sortedBy { it.fire }

/**
 * Keeps queued touches whose lead is expected, that still lie ahead of now, share the expected
 * target date and fire within one minute of the expected time. With duplicate expected leads, only
 * the last one counts.
 */
fun matchingQueuedServiceTouches(
    queued: List<ReminderTouch>,
    expected: List<ReminderTouch>,
    now: Instant
): List<ReminderTouch> {
    val expectedByLead = expected.associateBy { it.lead }
    return queued
        .filter { actual ->
            val expected = expectedByLead[actual.lead]
            expected != null &&
                actual.fire > now &&
                expected.target == actual.target &&
                Duration.between(expected.fire, actual.fire).abs() < Duration.ofMinutes(1)
        }
        .sortedBy { it.fire }
}

/**
 * Retires passed reminder work and refreshes the schedule whenever the service
 * clock ticks or the app language changes.
 */
@Composable
fun ServiceReminderLifecycle() {
    val context = LocalContext.current.applicationContext
    val scheduler = remember(context) { ReminderScheduler.get(context) }
    val now = rememberServiceClock()
    val language = AppLanguage.forConfiguration(LocalConfiguration.current)

    LaunchedEffect(scheduler, now, language) {
        try {
            retireServiceReminderQueue(context, scheduler)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // Retirement failures are ignored; the refresh below still runs.
        }
        scheduler.refresh()
    }

    val reference = rememberServiceReference()
    // Null unless the reference is Ready, so an edition change relaunches the effect.
    val readyEdition = (reference as? ReferenceState.Ready)?.scheduleEdition
    LaunchedEffect(scheduler, readyEdition) {
        // Refresh once a ready reference reports a schedule edition.
        if (readyEdition != null) scheduler.refresh()
    }

}

/** Reconciles the active account's reminder queue, which withdraws work whose time has passed. */
internal suspend fun retireServiceReminderQueue(context: Context, scheduler: ReminderScheduler) {
    scheduler.reconcile(scheduler.activeLocal() ?: return)
}
