/*
 * Works out when policy-end reminders are due and what they say. Planning and delivery both use
 * policyReminderTime, so they agree on each reminder's 10:00 instant. reminderDelivery then
 * chooses wait, post or skip for one lead, and policyReminderCopy picks its text.
 */
@file:JvmName("PolicyReminderPlannerKt")

package ru.rennono.inucar.feature.papers.documents

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

// Days before the policy end on which a reminder is due.
val policyReminderDays = listOf(30, 7, 1)

internal fun planPolicyReminderDates(end: LocalDate?,
        now: Instant,
        zone: ZoneId): Map<Int, Instant> {
    if (end == null) return emptyMap()
    return policyReminderDays.mapNotNull { days ->
        val at = policyReminderTime(end, days, zone)
        // Keeps only future instants: with the end five days away, the 30- and 7-day times have
        // passed, so only lead 1 remains.
        if (at > now) days to at else null
    }.toMap()
}

// Reminders fire at 10:00 local time.
private fun policyReminderTime(end: LocalDate, days: Int, zone: ZoneId): Instant =
    end.minusDays(days.toLong()).atTime(10, 0).atZone(zone).toInstant()

internal fun reminderDelivery(end: LocalDate,
        lead: Int,
        now: Instant,
        zone: ZoneId): ReminderDelivery = when {
    lead !in policyReminderDays -> ReminderDelivery.SKIP
    now < policyReminderTime(end, lead, zone) -> ReminderDelivery.WAIT
    // Posts only on the reminder's own local day; a check on any later day skips.
    now.atZone(zone).toLocalDate() == end.minusDays(lead.toLong()) ->
        ReminderDelivery.POST
    else -> ReminderDelivery.SKIP
}

internal fun policyReminderCopy(policy: ReminderPolicy,
        lead: Int,
        details: Boolean): ReminderCopy = if (details) {
    ReminderCopy.Details(policy.end, policy.insurer?.takeIf(String::isNotBlank))
} else when (lead) {
    1 -> ReminderCopy.Tomorrow
    else -> ReminderCopy.InDays(lead)
}
