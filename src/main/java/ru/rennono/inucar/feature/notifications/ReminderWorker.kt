/*
 * Delivers one scheduled reminder as a WorkManager job, but only after checking that it still
 * applies. Missing or malformed input ends the job as a failure. If the account, the local data or
 * the scope has changed since scheduling, the job succeeds quietly. Otherwise the worker rebuilds
 * the current reminder window from a fresh plan through ReminderScheduler. It then delivers the
 * reminder, retries if the window is not yet due, or reconciles the schedule when the window is
 * gone or reminders are switched off.
 */
package ru.rennono.inucar.feature.notifications

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException
import ru.rennono.inucar.ui.wiring.AccountWiring

class ReminderWorker(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {
    override suspend fun doWork(): Result {
        val ownerKey = inputData.getString("owner") ?: return Result.failure()
        val kind = ReminderKind.entries.firstOrNull { it.name == inputData.getString("kind") }
            ?: return Result.failure()
        // A missing lead reads as -1, so it passes only if kind.leads happens to contain that
        // value.
        val lead = inputData.getInt("lead", -1)
        if (lead !in kind.leads) return Result.failure()
        val fingerprint = inputData.getString("fingerprint") ?: return Result.failure()
        val eventDate = inputData.getString("day")?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
            ?: return Result.failure()
        // Returning success rather than failure keeps a job scheduled for another owner from
        // counting as failed work.
        if (!AccountWiring.isCurrentReminderOwner(applicationContext, ownerKey)) return Result.success()
        val scheduler = ReminderScheduler.get(applicationContext)
        val selected = ReminderSelection(
            vehicleId = inputData.getString("vehicle"),
            scheduleEdition = inputData.getString("scheduleEdition"),
            recordId = inputData.getString("record"),
        )
        val data = scheduler.activeLocal() ?: return Result.success()
        if (ReminderScheduler.scope(data) != ownerKey) return Result.success()
        // A disabled kind or a missing permission ends the run without delivery, after the loaded
        // data is passed to reconcile.
        if (!scheduler.settings.value.enabled(kind) || !scheduler.permitted()) {
            scheduler.reconcile(data)
            return Result.success()
        }

        val now = Instant.now()
        val zone = ZoneId.systemDefault()
        val current = runCatching {
            if (kind == ReminderKind.Policy) {
                val plan = policyReminderPlan(data, now, zone)
                currentPolicyReminderWindow(
                    plan = plan,
                    due = eventDate,
                    lead = lead,
                    fire = inputData.getLong("fire", -1L),
                    selection = selected,
                )
            } else {
                val targetDetection = inputData.getLong("fire", -1L)
                // A missing or negative plannedAt becomes null rather than an epoch instant.
                val plannedWhileDue = inputData.getLong("plannedAt", -1L)
                    .takeIf { it >= 0L }
                    ?.let(Instant::ofEpochMilli)
                val scheduled = ScheduledServiceReminder(
                    kind = kind,
                    lead = lead,
                    due = eventDate,
                    fire = targetDetection,
                    selection = selected,
                    plannedAt = plannedWhileDue,
                )
                // The service plan is computed at the reminder's own calculation time, not simply
                // at now.
                val calculationTime = scheduled.calculationTime(now)
                val plan = scheduler.servicePlan(data, kind, calculationTime, zone)
                scheduled.currentWindow(plan, zone)
            }
        }.getOrElse { failure ->
            // Only ordinary exceptions lead to a retry; cancellation and errors propagate.
            if (failure is CancellationException || failure !is Exception) throw failure
            return Result.retry()
        }

        // No matching window means the reminder no longer applies, so the schedule is reconciled
        // instead of delivering.
        if (current == null) {
            scheduler.reconcile(data)
            return Result.success()
        }
        // A window that is still in the future is retried, so WorkManager runs the job again
        // later.
        if (current.fire > now) return Result.retry()
        scheduler.deliver(
            owner = ownerKey,
            kind = kind,
            lead = lead,
            fingerprint = fingerprint,
            due = eventDate,
            insurer = current.insurer.orEmpty().take(60),
            mileage = current.mileage ?: 0,
            stale = current.staleMileage,
            coverage = current.coverage,
            selection = selected,
        )
        // Only a Detailing reminder at lead 0 reconciles after delivery; every other delivery
        // simply succeeds.
        if (kind == ReminderKind.Detailing && lead == 0) scheduler.reconcile(data)
        return Result.success()
    }
}
