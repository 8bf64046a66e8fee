/*
 * Keeps one process-wide scheduler that turns per-account reminder plans into WorkManager jobs and
 * posts reminder and result notifications. Settings, the active scope and per-slot bookkeeping
 * live in one SharedPreferences file; settings, statuses and a revision counter are exposed as
 * flows. activate binds the scope that reconcile and deliver later check. reconcile builds a plan
 * per kind, and updateQueue records each slot's payload, work name, due day and fire time before
 * it enqueues the work. deliver posts only if those records, the settings, the permission and the
 * owner all still match.
 */
package ru.rennono.inucar.feature.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.rennono.inucar.MainActivity
import ru.rennono.inucar.R
import ru.rennono.inucar.data.observeVehicles
import ru.rennono.inucar.data.blobs.sha256
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.feature.account.AppLanguage
import ru.rennono.inucar.feature.service.ReferenceState
import ru.rennono.inucar.feature.service.ServiceReferenceStore
import ru.rennono.inucar.feature.service.scheduleForVehicle
import ru.rennono.inucar.feature.service.serviceReminderWindows
import ru.rennono.inucar.feature.tryon.tryOnCanonicalUuid
import ru.rennono.inucar.ui.wiring.AccountWiring

/** Schedules local reminder work and posts reminder and result notifications. */
class ReminderScheduler private constructor(private val context: Context) {
  /**
   * Holds the five setting flags, the permission-asked flag, the active scope and account,
   * per-slot keys (slot, "-work", "-due", "-fire"), "-delivered" keys and result tags.
   */
  private val preferences = context.getSharedPreferences("inucar_reminders", Context.MODE_PRIVATE)
  private val work = WorkManager.getInstance(context)
  /**
   * Fails at construction if the platform returns no NotificationManager.
   */
  private val manager = requireNotNull(context.getSystemService(NotificationManager::class.java))
  private val mutableSettings = MutableStateFlow(readSettings())
  val settings: StateFlow<ReminderSettings> = mutableSettings.asStateFlow()
  private val mutableRevision = MutableStateFlow(0)
  /** Incremented whenever reminder-derived state should be re-read. */
  val revision: StateFlow<Int> = mutableRevision.asStateFlow()
  /**
   * For each kind that has a plan, records whether that plan had any window. Disabled kinds are
   * removed, and the whole map is emptied when the scope changes.
   */
  private val mutableStatuses = MutableStateFlow(emptyMap<ReminderKind, Boolean>())
  val statuses: StateFlow<Map<ReminderKind, Boolean>> = mutableStatuses.asStateFlow()
  /**
   * The bound in-memory records handle; deactivate compares it by identity.
   */
  private var active: LocalRecords? = null
  /**
   * Serializes whole reconcile passes so two plans for the same scope cannot interleave their
   * queue updates.
   */
  private val reconcileLock = Mutex()

  /**
   * Reads the previous value from preferences rather than the flow, so the change always applies
   * to what is stored.
   */
  @Synchronized
  fun setSettings(change: (ReminderSettings) -> ReminderSettings) {
    val previous = readSettings()
    val value = change(previous)
    // Turning details off issues a cancel for each policy lead of the active scope, using the slot
    // name as the tag and the lead as the id.
    if (previous.details && !value.details) preferences.getString("active_scope", null)?.let { scope ->
      for (lead in ReminderKind.Policy.leads) {
        val value = lead.toInt()
        manager.cancel(reminderSlot(scope, ReminderKind.Policy, value), value)
      }
    }
    // Persists all five flags before the flow is updated.
    preferences.edit()
      .putBoolean("documents", value.documents).putBoolean("policy", value.policy)
      .putBoolean("service", value.service).putBoolean("details", value.details)
      .putBoolean("detailing", value.detailing).apply()
    mutableSettings.value = value
    // Only kinds that go from on to off are cleared. For example, service true→false puts Service
    // here, while turning a kind on only bumps the revision.
    val disabled = ReminderKind.entries.filter { previous.enabled(it) && !value.enabled(it) }
    // Clearing happens only for the persisted active scope; with no active scope nothing is
    // cancelled.
    preferences.getString("active_scope", null)?.let { scope -> disabled.forEach { kind -> clear(scope, kind) } }
    mutableStatuses.value = mutableStatuses.value - disabled.toSet()
    refresh()
  }

  fun wasAsked(): Boolean = preferences.getBoolean("permission_asked", false)

  fun recordPermissionRequest() {
    preferences.edit().putBoolean("permission_asked", true).apply()
  }

  /**
   * Checks only the reminder channel; results use their own channel.
   */
  fun permitted(): Boolean =
    canPostTo(CHANNEL)

  /**
   * Importance is null until the channel has been created. It is passed with the app-wide switch
   * to localNotificationPostingAllowed.
   */
  private fun canPostTo(channel: String): Boolean {
    val importance = manager.getNotificationChannel(channel)?.importance
    return localNotificationPostingAllowed(NotificationManagerCompat.from(context).areNotificationsEnabled(), importance)
  }

  /** Notifies observers whose cache-derived reminders may have changed. */
  @Synchronized
  fun refresh() {
    mutableRevision.value += 1
  }

  /** Makes only the currently selected local account an eligible notification owner. */
  @Synchronized
  fun activate(local: LocalRecords?) {
    // The in-memory binding is replaced even when the scope is unchanged, so a fresh handle for
    // the same account becomes the one deactivate matches.
    val previous = preferences.getString("active_scope", null)
    val next = local?.let { scope(it) }
    active = local
    if (previous == next) return
    // Statuses belong to the previous scope; its queued reminders and result notifications are withdrawn.
    mutableStatuses.value = emptyMap()
    // Putting null removes the key in SharedPreferences, so activate(null) leaves no active scope
    // or account.
    preferences.edit().putString("active_scope", next).putString("active_account", local?.accountId).apply()
    // While an account is active its reminders are re-planned once a day in the background too.
    if (next != null) work.enqueueUniquePeriodicWork(
      "profil-reminder-replan", ExistingPeriodicWorkPolicy.KEEP, PeriodicWorkRequestBuilder<ReminderReplanWorker>(1, TimeUnit.DAYS).build(),
    )
    // The old scope's queued work, slot records, reminder notifications and displayed result
    // notifications are all removed.
    previous?.let { old ->
      ReminderKind.entries.forEach { kind -> clear(old, kind) }
      manager.activeNotifications
        .filter { reminderResultTagMatches(it.tag, old) }
        .forEach { manager.cancel(it.tag, it.id) }
    }
  }

  /** Removes only the exact account binding being signed out or otherwise invalidated. */
  @Synchronized
  fun deactivate(local: LocalRecords) {
    // A different instance for the same account does not unbind the current one.
    if (active === local) activate(null)
  }

  /** Cancels an account's queued/displayed reminders and forgets its success deduplication keys. */
  @Synchronized
  fun purgeAccount(accountId: String) {
    // Scopes are hashes of the lowercased id, so "A@x" and "a@x" map to the same scope.
    val scope = accountScope(accountId)
    // For the active scope, activate(null) does the clearing. Otherwise each kind is cleared
    // directly, without touching the active binding.
    if (preferences.getString("active_scope", null) == scope) activate(null) else ReminderKind.entries.forEach { clear(scope, it) }
    val oldPrefix = "profil-result-$scope-"
    // Displayed result notifications are withdrawn even when the account is not active.
    manager.activeNotifications
      .filter { reminderResultTagMatches(it.tag, scope) }
      .forEach { manager.cancel(it.tag, it.id) }
    val edit = preferences.edit()
    val reminderPrefix = "profil-reminder-$scope-"
    // Removes result tags and reminder keys stored under either prefix for this scope.
    preferences.all.keys
      .filter { it.startsWith(oldPrefix) || it.startsWith(reminderPrefix) }
      .forEach(edit::remove)
    edit.apply()
  }

  /**
   * After a process restart the binding is empty. If a scope is persisted, a handle is rebuilt
   * from the stored account, which is null for a guest.
   */
  @Synchronized
  fun activeLocal(): LocalRecords? = active ?: preferences.getString("active_scope", null)?.let {
    // Without a bound instance, rebuild the records handle from the persisted account.
    LocalRecords(context.filesDir.resolve("inucar_data"), preferences.getString("active_account", null))
  }

  /**
   * Settings and permission are snapshotted once per pass. updateQueue drops a kind's plan if
   * either has changed by the time it runs.
   */
  suspend fun reconcile(local: LocalRecords) {
    reconcileLock.withLock {
    val now = Instant.now()
    val zone = ZoneId.systemDefault()
    val value = readSettings()
    val allowed = permitted()
    val scope = Companion.scope(local)
    for (kind in ReminderKind.entries) {
      // A disabled kind or a missing permission gets an empty plan, which updateQueue turns into a
      // clear.
      val plan = if (!value.enabled(kind) || !allowed) ReminderPlan(ReminderSelection(), emptyList()) else try {
        if (kind == ReminderKind.Policy) policyReminderPlan(local, now, zone) else servicePlan(local, kind, now, zone)
      } catch (error: CancellationException) {
        throw error
      } catch (_: Exception) {
        // A kind whose plan cannot be built keeps its current queue.
        continue
      }
      updateQueue(scope, kind, plan.windows, value, allowed, plan.selection, now)
    }
    }
  }

  /** Builds the service or detailing plan for the first vehicle. */
  internal suspend fun servicePlan(
    local: LocalRecords,
    kind: ReminderKind,
    now: Instant,
    zone: ZoneId,
  ): ReminderPlan {
    // Takes the first emission of the vehicle list. With no vehicle there is no vehicle id and no
    // schedule.
    val vehicle = local.observeVehicles().first().firstOrNull()
    // Only Service reads the installed reference; Detailing gets no schedule edition.
    val ready = if (kind == ReminderKind.Service && vehicle != null) {
      ServiceReferenceStore.installed(context)
    } else null
    val selection = ReminderSelection(vehicle?.id, ready?.scheduleEdition)
    val section = if (kind == ReminderKind.Service) "service" else "detailing"
    // Only Detailing passes a same-day fallback, so a reminder already queued for today is not
    // lost when replanning the same day.
    val fallbackSameDay = if (kind == ReminderKind.Detailing) {
      val owner = scope(local)
      deferredDetailingDue(owner, selection, now.atZone(zone).toLocalDate())
    } else null
    val windows = serviceReminderWindows(
      kind,
      local.section(section),
      vehicle,
      scheduleForVehicle(ready?.index, vehicle),
      now,
      zone,
      fallbackSameDay,
    )
    // The first window's record, as a canonical UUID, is what the notification opens.
    val delivery = ReminderSelection(
      vehicleId = selection.vehicleId,
      scheduleEdition = selection.scheduleEdition,
      recordId = windows.firstOrNull()?.recordId?.let { value -> tryOnCanonicalUuid(value)?.toString() },
    )
    // The returned selection carries the record id the notification opens, while the windows carry
    // the due dates.
    return ReminderPlan(delivery, windows)
  }

  /**
   * Returns today when today's detailing reminder is already queued under the same work name
   * and has not been delivered yet.
   */
  private fun deferredDetailingDue(
    owner: String,
    selection: ReminderSelection,
    today: LocalDate,
  ): LocalDate? {
    // Detailing uses only lead 0 for this same-day check.
    val slot = reminderSlot(owner, ReminderKind.Detailing, 0)
    val work = reminderWorkName(owner, ReminderKind.Detailing, 0, selection.vehicleId)
    // Example: if "-work" equals this vehicle's work name and "-due" equals today's ISO date, the
    // slot counts as queued for today.
    val queued = preferences.getString("$slot-work", null) == work &&
      preferences.getString("$slot-due", null) == today.toString()
    // Today is returned only when that queued reminder's delivery key is not yet stored as
    // delivered.
    return today.takeIf {
      queued &&
      preferences.getString("$work-delivered", null) != selection.deliveryKey(ReminderKind.Detailing, 0, today)
    }
  }

  /**
   * Runs under the instance lock, like deliver, so a slot is never written while a worker is
   * delivering it.
   */
  @Synchronized
  private fun updateQueue(
    owner: String,
    kind: ReminderKind,
    windows: List<ReminderWindow>,
    value: ReminderSettings,
    allowed: Boolean,
    selection: ReminderSelection,
    plannedAt: Instant,
  ) {
    // Drops a stale plan: the scope, settings or permission changed after reconcile took its
    // snapshot.
    if (preferences.getString("active_scope", null) != owner || value != readSettings() || allowed != permitted()) return
    if (!value.enabled(kind) || !allowed) {
      clear(owner, kind)
      // Disabled and permission-denied kinds have no tracking status.
      mutableStatuses.value = mutableStatuses.value - kind
      return
    }
    // Skip plans built against a reference edition other than the installed one.
    if (selection.scheduleEdition != null && selection.scheduleEdition != ServiceReferenceStore.state.value.let {
        (it as? ReferenceState.Ready)?.scheduleEdition
      }
    ) return
    mutableStatuses.value = mutableStatuses.value + (kind to windows.isNotEmpty())
    // If two windows share a lead, the last one wins.
    val byLead = windows.associateBy { it.lead }
    kind.leads.forEach { raw ->
      val lead = raw.toInt()
      val slot = reminderSlot(owner, kind, lead)
      val nextWork = reminderWorkName(owner, kind, lead, selection.vehicleId)
      // Slots recorded before a work name was stored fall back to the slot name as the work id.
      val oldWork = preferences.getString("$slot-work", null) ?: slot
      // If the work name changed, for example because the first vehicle differs, the old work and
      // its shown notification are removed under the old name.
      if (oldWork != nextWork && (preferences.contains(slot) || preferences.contains("$slot-work"))) {
        clearSlot(slot, oldWork, kind, lead)
      }
      // A lead with no due date is an expected idle state, not a scheduling failure.
      val window = byLead[lead] ?: run {
        // The work and records are dropped, but the shown notification and its "-work" record
        // stay.
        if (preferences.contains(slot)) clearSlot(slot, nextWork, kind, lead, cancelNotification = false)
        return@forEach
      }
      // The insurer enters the payload only for policy reminders with details on, capped at 60
      // characters.
      val includeDetails = kind == ReminderKind.Policy && value.details
      val insurer = if (includeDetails) window.insurer.orEmpty().take(60) else ""
      val payload = selection.fingerprint(window, insurer, includeDetails)
      val current = preferences.getString(slot, null)
      val due = window.fire.toEpochMilli()
      val delay = due - System.currentTimeMillis()
      // A lead whose notification was already delivered is not queued again.
      val delivered = selection.wasDelivered(kind, lead, window.due, preferences.getString("$nextWork-delivered", null))
      if (delivered) {
        // Clear an obsolete duplicate token while preserving the notification we already showed.
        if (current != null && current != payload) clearSlot(slot, nextWork, kind, lead, cancelNotification = false)
        return@forEach
      }
      val previousDue = preferences.getString("$slot-due", null)
      // True when the same due day and fire millis are already queued for this slot.
      val sameQueuedFire = current != null && previousDue == window.due.toString() && preferences.getLong("$slot-fire", -1) == due
      // A past fire is requeued only when the same fire is still queued under a changed payload.
      if (delay <= 0L && (current == payload || !sameQueuedFire)) {
        if (current != payload && current != null) clearSlot(slot, nextWork, kind, lead)
        return@forEach
      }
      // Policy compares payloads because its text can show the insurer; other kinds withdraw only
      // on a moved due date.
      if (previousDue != null && (previousDue != window.due.toString() || (kind == ReminderKind.Policy && current != payload))) {
        // A moved due date or a changed policy payload withdraws the shown notification.
        manager.cancel(nextWork, kind.ordinal * 100 + lead)
      }
      // KEEP keeps the existing work's original delay when nothing changed; REPLACE swaps in the
      // new input data.
      val policy = if (current == payload) ExistingWorkPolicy.KEEP else ExistingWorkPolicy.REPLACE
      // Record the queued slot before enqueueing its worker.
      preferences.edit().putString(slot, payload).putString("$slot-work", nextWork)
        .putString("$slot-due", window.due.toString()).putLong("$slot-fire", due).apply()
      work.enqueueUniqueWork(nextWork, policy, OneTimeWorkRequestBuilder<ReminderWorker>()
        .setInputData(workDataOf("owner" to owner, "kind" to kind.name, "lead" to lead,
          "fingerprint" to payload, "day" to window.due.toString(), "vehicle" to selection.vehicleId,
          "scheduleEdition" to selection.scheduleEdition, "record" to selection.recordId,
          "fire" to due, "plannedAt" to plannedAt.toEpochMilli()))
        .setInitialDelay(delay.coerceAtLeast(0L), TimeUnit.MILLISECONDS).build())
    }
  }

  /**
   * All guards re-read current preferences and permission, because the worker may run long after
   * queueing.
   */
  @Synchronized
  internal fun deliver(
    owner: String,
    kind: ReminderKind,
    lead: Int,
    fingerprint: String,
    due: LocalDate,
    insurer: String,
    mileage: Int,
    stale: Boolean,
    coverage: CoverageKind?,
    selection: ReminderSelection,
  ) {
    val value = readSettings(); val slot = reminderSlot(owner, kind, lead)
    val work = reminderWorkName(owner, kind, lead, selection.vehicleId)
    val delivery = selection.deliveryKey(kind, lead, due)
    // Skips the run when the scope is inactive, the fingerprint was superseded, the kind is off,
    // posting is not allowed, the work name changed or the delivery was already recorded.
    if (preferences.getString("active_scope", null) != owner ||
      preferences.getString(slot, null) != fingerprint || !value.enabled(kind) || !permitted() ||
      // A worker queued under another work name does nothing.
      (preferences.getString("$slot-work", null) ?: slot) != work ||
      selection.wasDelivered(kind, lead, due, preferences.getString("$work-delivered", null))
    ) return
    if (selection.scheduleEdition != null &&
      selection.scheduleEdition != ServiceReferenceStore.state.value.let {
        (it as? ReferenceState.Ready)?.scheduleEdition
      }
    ) return
    // Deliver only on the lead day itself.
    if (LocalDate.now() != due.minusDays(lead.toLong())) return
    // Resolve the current app language at delivery time so an in-app language change is reflected here.
    val current = ContextCompat.getContextForLanguage(context)
    val language = AppLanguage.forConfiguration(current.resources.configuration)
    // Ensure the channel exists before posting.
    manager.createNotificationChannel(NotificationChannel(CHANNEL, current.getString(R.string.profil_notifications), NotificationManager.IMPORTANCE_LOW))
    // Checked again because channel importance becomes readable only after creation.
    if (!permitted()) return
    val title = current.getString(when (kind) { ReminderKind.Policy -> R.string.profil_policy_title
      ReminderKind.Service -> R.string.profil_service_title
      ReminderKind.Detailing -> R.string.profil_coverage_title })
    // With details, the text shows the date, plus the insurer when one is known. Without details,
    // leads 7 and 1 get their own texts and any other lead gets the month text.
    val text = when (kind) { ReminderKind.Policy -> when {
      value.details && insurer.isBlank() -> current.getString(R.string.profil_policy_date, language.longDate(due))
      value.details -> current.getString(R.string.profil_policy_details, language.longDate(due), insurer)
      // Without details, the text names only the lead.
      lead == 7 -> current.getString(R.string.profil_policy_week)
      lead == 1 -> current.getString(R.string.profil_policy_tomorrow)
      else -> current.getString(R.string.profil_policy_month)
    }
      // Lead 0 and lead 7 have their own opening; mileage is appended only when positive, then the
      // stale note.
      ReminderKind.Service -> buildString {
        append(when (lead) {
          0 -> current.getString(R.string.profil_service_today)
          7 -> current.getString(R.string.profil_service_week)
          else -> current.getString(R.string.profil_service_month)
        })
        if (mileage > 0) append(current.getString(R.string.profil_service_distance, language.integer(mileage)))
        if (stale) append(current.getString(R.string.profil_service_stale))
      }
      ReminderKind.Detailing -> {
        // Without a coverage kind there is nothing to name.
        val coverageKind = coverage ?: return
        val date = language.dayMonth(due)
        val title = current.getString(coverageKind.title)
        // Russian titles use a declined form where one is known.
        val subject = (if (language == AppLanguage.Russian) coverageDative(title) else null)
          ?: current.getString(R.string.profil_coverage_subject, title)
        when (lead) {
          0 -> current.getString(R.string.profil_coverage_today, subject, date)
          7 -> current.getString(R.string.profil_coverage_week, subject, date)
          else -> current.getString(R.string.profil_coverage_month, subject, date)
        }
      }
    }
    val open = localReminderIntent(context, owner, kind, lead, selection.vehicleId, selection.recordId)
    // This doubles as the notification id and the PendingIntent request code, matching the ids
    // updateQueue and clearSlot cancel. For example, ordinal 1 and lead 7 give 107, so kinds stay
    // distinct while leads are below 100.
    val requestCode = kind.ordinal * 100 + lead
    val contentIntent = PendingIntent.getActivity(context, requestCode, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    val notification = NotificationCompat.Builder(context, CHANNEL)
      .setSmallIcon(R.drawable.ic_tab_service).setContentTitle(title).setContentText(text)
      .setStyle(NotificationCompat.BigTextStyle().bigText(text)).setSilent(true).setOnlyAlertOnce(true).setAutoCancel(true)
      .setContentIntent(contentIntent).build()
    // Owner is checked right before posting, since building the notification happens outside any
    // owner lock.
    if (!AccountWiring.isCurrentReminderOwner(owner)) return
    try {
      // The work name is the tag, so slots of different vehicles or scopes never replace each
      // other.
      manager.notify(work, requestCode, notification)
      // Ownership or permission may change while posting; a notification that lost that race is withdrawn.
      if (!AccountWiring.isCurrentReminderOwner(owner) || !permitted()) {
        manager.cancel(work, requestCode)
        return
      }
      // Recorded only after a post that survived the re-check, so a withdrawn post can be
      // delivered again later.
      preferences.edit().putString("$work-delivered", delivery).apply()
    } catch (_: SecurityException) {
      // The permission was revoked between the check and notification display.
    }
  }

  fun canPostResults(): Boolean =
    canPostTo(RESULTS_CHANNEL)

  /** Posts a one-time result notification for the active account. */
  @Synchronized
  fun notifyResult(local: LocalRecords, result: LocalResultNotice): Boolean {
    // A guest has no account and never receives results.
    local.accountId ?: return false
    val scope = Companion.scope(local)
    // Only the active scope that is also the current reminder owner receives results.
    if (preferences.getString("active_scope", null) != scope || !AccountWiring.isCurrentReminderOwner(scope)) {
      return false
    }
    val tag = result.tag(scope)
    // A stored tag flag means this result was already acknowledged.
    if (preferences.getBoolean(tag, false)) return true
    // A result that is already shown counts as delivered.
    if (manager.activeNotifications.any { it.tag == tag && it.id == 0 }) return true
    if (!canPostResults()) return false
    // Resolve the current app language at posting time.
    val current = ContextCompat.getContextForLanguage(context)
    manager.createNotificationChannel(
      NotificationChannel(RESULTS_CHANNEL, current.getString(R.string.profil_result_channel), NotificationManager.IMPORTANCE_DEFAULT),
    )
    // Re-check after creating the channel.
    if (!canPostResults()) return false
    val title = current.getString(R.string.profil_result_check_ready)
    val body = current.getString(R.string.profil_result_body)
    // The data URI carries the tag, so PendingIntents that share request code 0 stay distinct per
    // result instead of overwriting each other's extras.
    val open = Intent(context, MainActivity::class.java)
      .setAction("ru.rennono.inucar.OPEN_LOCAL_RESULT")
      .setData(Uri.fromParts("inucar-result", tag, null))
      .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
      .putExtra("reminder_scope", scope).putExtra("result_kind", result.kind.name).putExtra("result_job", result.jobId)
    val pending = PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    val notification = NotificationCompat.Builder(context, RESULTS_CHANNEL)
      .setSmallIcon(R.drawable.ic_tab_garage).setContentTitle(title).setContentText(body).setOnlyAlertOnce(true)
      .setAutoCancel(true).setContentIntent(pending).build()
    // Posting returns false when ownership was lost, and otherwise reports whether results can
    // still be posted. The last lambda stores the tag flag.
    return acknowledgeLocalResult(canPostResults(), {
      if (!AccountWiring.isCurrentReminderOwner(scope)) return@acknowledgeLocalResult false
      manager.notify(tag, 0, notification); canPostResults()
    }, { preferences.edit().putBoolean(tag, true).apply() })
  }

  /**
   * Uses each slot's recorded work name so the right work and notification tag are cancelled.
   */
  private fun clear(owner: String, kind: ReminderKind) {
    kind.leads.forEach { raw ->
      val lead = raw.toInt()
      val slot = reminderSlot(owner, kind, lead)
      val work = preferences.getString("$slot-work", null) ?: slot
      clearSlot(slot, work, kind, lead)
    }
  }

  /**
   * Always removes the payload, due day and fire time and cancels the unique work. The "-work"
   * record is removed, and the shown notification cancelled, only when cancelNotification is true.
   */
  private fun clearSlot(
    slot: String,
    id: String,
    kind: ReminderKind,
    lead: Int,
    cancelNotification: Boolean = true,
  ) {
    val edits = preferences.edit().remove(slot).remove("$slot-due").remove("$slot-fire")
    if (cancelNotification) {
      edits.remove("$slot-work")
      manager.cancel(id, kind.ordinal * 100 + lead)
    }
    edits.apply()
    work.cancelUniqueWork(id)
  }

  /**
   * Only documents defaults to on.
   */
  private fun readSettings() = ReminderSettings(
    preferences.getBoolean("documents", true), preferences.getBoolean("policy", false),
    preferences.getBoolean("service", false), preferences.getBoolean("details", false),
    preferences.getBoolean("detailing", false),
  )

  companion object {
    const val ACTION_OPEN = "ru.rennono.inucar.OPEN_LOCAL_REMINDER"
    const val EXTRA_SCOPE = "reminder_scope"
    const val EXTRA_KIND = "reminder_kind"
    const val EXTRA_VEHICLE_ID = "reminder_vehicle_id"
    const val EXTRA_RECORD_ID = "reminder_record_id"
    private const val CHANNEL = "inucar_documents_reminders"
    private const val RESULTS_CHANNEL = "inucar_local_results"
    // Built from the application context, so an activity passed to get is never retained; the
    // double check keeps the instance unique across threads.
    @Volatile private var instance: ReminderScheduler? = null
    fun get(context: Context): ReminderScheduler =
      instance ?: synchronized(this) {
        instance ?: ReminderScheduler(context.applicationContext).also { instance = it }
      }

    // Every signed-out handle shares the single "guest" scope.
    fun scope(local: LocalRecords): String =
      local.accountId?.let(::accountScope) ?: "guest"

    /** Derives the opaque reminder scope of an account. */
    fun accountScope(accountId: String): String =
      sha256(accountId.lowercase(Locale.ROOT).toByteArray())
  }
}
