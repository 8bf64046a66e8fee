package ru.rennono.inucar.feature.dossier

import android.app.NotificationManager
import android.content.Context
import java.io.File
import java.util.Locale
import ru.rennono.inucar.data.blobs.sha256
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.feature.notifications.LocalResultKind
import ru.rennono.inucar.feature.notifications.LocalResultNotice
import ru.rennono.inucar.feature.notifications.ReminderScheduler

// The "vehicle check ready" notice: a local result notification posted through the reminder
// scheduler's results channel, with a per-account on/off preference.

private const val CHECK_PREFERENCES = "inucar_check_notifications"

private fun preferenceKey(owner: String): String =
    sha256(owner.lowercase(Locale.ROOT).toByteArray())

/** True when the results channel may post (app notifications on, channel not blocked). */
fun canPostCheckNotifications(context: Context): Boolean =
    ReminderScheduler.get(context).canPostResults()

/** The account's choice; on by default. Guests (null owner) never get check notices. */
fun checkNotificationsEnabled(context: Context, owner: String?): Boolean {
    owner ?: return false
    return context.getSharedPreferences(CHECK_PREFERENCES, Context.MODE_PRIVATE)
        .getBoolean(preferenceKey(owner), true)
}

/** Writes the choice while [active] holds; turning it off withdraws notices already shown. */
fun setCheckNotificationsEnabled(
    app: Context,
    owner: String?,
    enabled: Boolean,
    active: () -> Boolean,
) {
    owner ?: return
    if (!active()) return
    app.getSharedPreferences(CHECK_PREFERENCES, Context.MODE_PRIVATE).edit()
        .putBoolean(preferenceKey(owner), enabled).apply()
    if (!enabled) cancelCheckNotifications(app, owner)
}

/** Forgets a deleted account's choice. */
fun resetCheckNotificationPreference(context: Context, accountId: String) {
    context.getSharedPreferences(CHECK_PREFERENCES, Context.MODE_PRIVATE).edit()
        .remove(preferenceKey(accountId)).apply()
}

/** Withdraws the account's result notices that are still shown. */
fun cancelCheckNotifications(context: Context, accountId: String) {
    val manager = context.getSystemService(NotificationManager::class.java) ?: return
    val prefix = "profil-result-${ReminderScheduler.accountScope(accountId)}-"
    manager.activeNotifications
        .filter { it.tag?.startsWith(prefix) == true }
        .forEach { manager.cancel(it.tag, it.id) }
}

/**
 * Posts the "check ready" notice for [record]. True means the delivery is settled: posted, or not
 * wanted because the account turned check notices off.
 */
fun postCheckNotification(context: Context, accountId: String, record: CheckRecord): Boolean {
    if (!record.ready) return false
    if (!checkNotificationsEnabled(context, accountId)) return true
    val notice = LocalResultNotice.parse(LocalResultKind.VehicleCheckReady.name, record.jobId) ?: return true
    val local = LocalRecords(File(context.filesDir, "inucar_data"), accountId)
    return ReminderScheduler.get(context).notifyResult(local, notice)
}

/**
 * Delivers, from the cached archive only (no network), the ready results that wait for a local
 * notice. Runs when the app leaves the foreground; stops as soon as the scope is stale or the app
 * is in front again.
 */
suspend fun reconcileCachedCheckNotifications(
    context: Context,
    accountId: String,
    isCurrent: () -> Boolean,
    foreground: () -> Boolean,
) {
    if (!isCurrent() || foreground()) return
    VehicleCheckArchive(context, accountId, isCurrent).finishReadyDeliveries { record ->
        isCurrent() && !foreground() &&
            (!record.usesLocalDelivery || postCheckNotification(context, accountId, record))
    }
}
