package ru.rennono.inucar.feature.notifications

import java.time.LocalDate
import ru.rennono.inucar.data.blobs.sha256

/** Vehicle, schedule edition and record a reminder plan was built for. */
data class ReminderSelection(
    val vehicleId: String? = null,
    val scheduleEdition: String? = null,
    val recordId: String? = null,
) {
    fun fingerprint(window: ReminderWindow, insurer: String, details: Boolean): String {
        var text = "${window.fire}|${window.due}|$insurer|$details|" +
            "${window.mileage}|${window.staleMileage}"
        window.coverage?.let { text += "|${it.name}" }
        val vehicle = vehicleId?.lowercase()
        when (window.kind) {
            // The policy fingerprint gains "|vehicle|record" only when one of them is set. An
            // empty selection keeps the shorter text. The schedule edition never enters policy
            // fingerprints.
            ReminderKind.Policy -> if (vehicle != null || recordId != null) {
                text += "|$vehicle|$recordId"
            }
            // Other kinds always include vehicle and schedule edition.
            else -> {
                // Null vehicle or edition is rendered as "null". The record id is appended only
                // when set.
                val record = recordId?.let { "|$it" }.orEmpty()
                text += "|$vehicle|$scheduleEdition$record"
            }
        }
        // Any change to the text layout changes every fingerprint.
        return text.toByteArray().sha256()
    }

    /** Key that identifies one delivered reminder for this selection. */
    fun deliveryKey(kind: ReminderKind, lead: Int, due: LocalDate): String {
        val vehicle = vehicleId?.lowercase()
        // For example: Policy, no vehicle, lead 30 gives "Policy|null|30|<due>", with "|record"
        // appended only when recordId is set.
        val base = "$kind|$vehicle|$lead|$due"
        return if (recordId == null) base else "$base|$recordId"
    }

    /** Policy reminders also match a key saved without vehicle and record. */
    fun wasDelivered(kind: ReminderKind, lead: Int, due: LocalDate, saved: String?): Boolean =
        saved == deliveryKey(kind, lead, due) ||
            (kind == ReminderKind.Policy && saved == ReminderSelection().deliveryKey(kind, lead, due))
}
