package ru.rennono.inucar.feature.notifications

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.flow.first
import ru.rennono.inucar.MainActivity
import ru.rennono.inucar.data.observeVehicles
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.data.local.PolicyReminderSource
import ru.rennono.inucar.data.sync.RecordKinds
import ru.rennono.inucar.data.sync.SyncRecord
import ru.rennono.inucar.feature.tryon.tryOnCanonicalUuid

// ──────────────────────────────────────────────────────────────────────────────
//  Планировщик локальных напоминаний (плановый слой)
// ──────────────────────────────────────────────────────────────────────────────

/** Стабильное “место” (slot) напоминания на пользователя, вид и срок упреждения. */
internal fun reminderSlot(owner: String, kind: ReminderKind, lead: Int): String =
    "profil-reminder-$owner-${kind.name}-$lead"

/**
 * Policy reminders use the owner-wide slot; every other kind gets the
 * lower-cased vehicle id (or "no-vehicle") appended.
 */
fun reminderWorkName(owner: String, kind: ReminderKind, lead: Int, vehicleId: String?): String {
    val slot = reminderSlot(owner, kind, lead)
    if (kind == ReminderKind.Policy) return slot
    // Lower-casing makes ids that differ only in case share one work name, e.g. "AB12" and "ab12"
    // both end in "-ab12".
    val vehicle = vehicleId?.lowercase() ?: "no-vehicle"
    return "$slot-$vehicle"
}

/**
 * Совпадает ли [fire] с моментом срабатывания: 10:00 в зоне [zone]
 * за [lead] дней до [due].
 */
fun currentReminderTrigger(due: LocalDate, lead: Int, fire: Long, zone: ZoneId): Boolean {
    // With lead 30, the expected moment is 10:00 local time in [zone], 30 days before [due].
    val expected = due.minusDays(lead.toLong())
        .atTime(10, 0)
        .atZone(zone)
        .toInstant()
        .toEpochMilli()
    // Exact millisecond equality. A trigger computed in another zone, or at another time of day,
    // never counts as current.
    return expected == fire
}

/**
 * Окно текущего плана по полису для [due], [lead] и [fire] или null.
 * [selection] должен совпадать с выбором, для которого построен план.
 */
fun currentPolicyReminderWindow(
    records: List<SyncRecord>,
    due: LocalDate,
    lead: Int,
    fire: Long,
    now: Instant,
    zone: ZoneId,
    selection: ReminderSelection = ReminderSelection(),
): ReminderWindow? =
    currentPolicyReminderWindow(policyReminderPlan(records, now, zone), due, lead, fire, selection)

internal fun currentPolicyReminderWindow(
    plan: ReminderPlan,
    due: LocalDate,
    lead: Int,
    fire: Long,
    selection: ReminderSelection,
): ReminderWindow? {
    // A plan built for another vehicle, edition or record never matches, even if it holds an
    // identical window.
    if (plan.selection != selection) return null
    return plan.windows.firstOrNull {
        // All three must match, including the exact millisecond of fire.
        it.due == due && it.lead == lead && it.fire.toEpochMilli() == fire
    }
}

/** План по первой записи вида «documents». */
fun policyReminderPlan(
    records: List<SyncRecord>,
    now: Instant,
    zone: ZoneId,
): ReminderPlan =
    policyReminderPlan(PolicyReminderSource.from(records.firstOrNull { it.kind == "documents" }), now, zone)

/** Даже неизвестное (не канонический UUID) адресное поле заставляет вернуть пустой план. */
fun policyReminderPlan(source: PolicyReminderSource, now: Instant, zone: ZoneId): ReminderPlan {
    // Only a present but non-canonical id aborts the whole plan. A null id passes through as null.
    val vehicleId = source.vehicleId?.let {
        tryOnCanonicalUuid(it)?.toString() ?: return ReminderPlan(ReminderSelection(), emptyList())
    }
    val recordId = source.recordId?.let {
        tryOnCanonicalUuid(it)?.toString() ?: return ReminderPlan(ReminderSelection(), emptyList())
    }
    return ReminderPlan(
        ReminderSelection(vehicleId = vehicleId, recordId = recordId),
        policyReminder(source, now, zone, true),
    )
}

/**
 * Plan from the local policy source. A missing vehicle id falls back to the
 * first known vehicle, a missing record id to the documents header id.
 */
suspend fun policyReminderPlan(local: LocalRecords, now: Instant, zone: ZoneId): ReminderPlan {
    val source = local.policyReminderSource()
    // Without an end date there is nothing to plan, and the vehicle list is never queried.
    if (source.endDate == null) return ReminderPlan(ReminderSelection(), emptyList())
    val completed = when (val vehicle = source.vehicleId) {
        // Only the first emission of the vehicle list is read. If it is empty, vehicleId stays
        // null.
        null -> source.copy(
            vehicleId = local.observeVehicles().first().firstOrNull()?.id,
            recordId = source.recordId ?: RecordKinds.headerId("documents"),
        )
        else -> source.copy(vehicleId = vehicle, recordId = source.recordId ?: RecordKinds.headerId("documents"))
    }
    // Filled-in values still go through the UUID check. A fallback that is not a canonical UUID
    // therefore yields an empty plan.
    return policyReminderPlan(completed, now, zone)
}

/**
 * Posted status is not the only gate: a channel/group can be notification-none
 * while the process still reports app-level posting true.
 */
fun localNotificationPostingAllowed(appEnabled: Boolean, channelImportance: Int?): Boolean =
    appEnabled && channelImportance != NotificationManager.IMPORTANCE_NONE

/**
 * Адрес для data-URI напоминания: имя работы, для полиса — id автомобиля,
 * затем id записи, через «/».
 */
fun reminderTapAddress(
    owner: String,
    kind: ReminderKind,
    lead: Int,
    vehicleId: String?,
    recordId: String?,
): String =
    listOfNotNull(
        reminderWorkName(owner, kind, lead, vehicleId),
        vehicleId.takeIf { kind == ReminderKind.Policy },
        recordId,
    ).joinToString("/")

/**
 * Intent открытия локального напоминания в MainActivity. Data URI делает
 * intent уникальным для каждого адреса напоминания.
 */
fun localReminderIntent(
    context: Context,
    owner: String,
    kind: ReminderKind,
    lead: Int,
    vehicleId: String?,
    recordId: String? = null,
): Intent =
    Intent(context, MainActivity::class.java)
        .setAction("ru.rennono.inucar.OPEN_LOCAL_REMINDER")
        .setData(Uri.fromParts("inucar-reminder", reminderTapAddress(owner, kind, lead, vehicleId, recordId), null))
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        .putExtra("reminder_scope", owner)
        .putExtra("reminder_kind", kind.name)
        .apply {
            // These extras are added only when present, so the receiver sees a missing key rather
            // than a value.
            vehicleId?.let { putExtra("reminder_vehicle_id", it) }
            recordId?.let { putExtra("reminder_record_id", it) }
        }

/** Never reconcile or revoke an unrelated result notification. */
fun reminderResultTagMatches(tag: String?, owner: String): Boolean =
    tag != null &&
        (tag.startsWith("profil-result-$owner-") ||
            tag == "classic-fines-$owner" || tag.startsWith("classic-fines-$owner-"))
