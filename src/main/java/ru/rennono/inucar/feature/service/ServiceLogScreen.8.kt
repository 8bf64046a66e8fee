/*
 * Builds the detail text for one service step: an origin badge, a phrase for its interval and a
 * note on where that interval comes from. ServiceStepDetails calls stepPhrase for the step's own
 * kilometre and month plan, and again for the schedule's city interval. stepPhrase uses
 * serviceWholeYears to choose year wording over month wording. Every string comes from resources,
 * so all of these must run inside composition.
 */
package ru.rennono.inucar.feature.service

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarType

/**
 * A whole number of years when the interval in months is one, otherwise null.
 */
fun serviceWholeYears(months: Int): Int? = if (months > 0 && months % 12 == 0) months / 12 else null

/**
 * Shows the origin badge of a step, its interval and a note on where that interval comes from.
 */
@Composable
internal fun ServiceStepDetails(step: ServiceStep, schedule: ServiceSchedule?) {
    val plan = step.plan
    val origin = step.origin
    val badge = when (origin) {
        ServiceStepOrigin.Own -> stringResource(R.string.service_step_own)
        // checkNotNull throws IllegalStateException when a Factory or Orientation step arrives
        // with a null schedule, because those badges name the schedule's make.
        ServiceStepOrigin.Factory -> stringResource(R.string.service_step_factory_badge, checkNotNull(schedule).make)
        ServiceStepOrigin.Orientation -> stringResource(R.string.service_step_hint_badge, checkNotNull(schedule).make)
        ServiceStepOrigin.SelfManaged -> stringResource(R.string.service_step_onboard_badge)
        ServiceStepOrigin.Common -> null
    }
    // A Common step has a null badge, so no label is drawn for it.
    badge?.let { Text(it, color = InUCarPalette.gold, style = InUCarType.label) }
    // The interval is computed once and shown on its own. It is also passed again into the factory
    // or hint text below.
    val interval = stepPhrase(plan.intervalKm, plan.intervalMonths)
    ServiceNote(interval)
    ServiceNote(
        when {
            // Branch order matters: exact mode wins over every origin, and Own wins over a missing
            // schedule.
            plan.mode == "exact" -> stringResource(R.string.service_exact_note)
            step.origin == ServiceStepOrigin.Own -> stringResource(R.string.service_own_note)
            schedule == null -> stringResource(R.string.service_default_note)
            else -> {
                // Blank parts are dropped before joining, so make "X" with a blank model gives "X"
                // and not "X ".
                val source = listOf(schedule.make, schedule.model).filter { it.isNotBlank() }.joinToString(" ")
                val sourceHost = schedule.sourceHost?.takeIf { it.isNotBlank() }
                // The source note stays empty unless the host is non-blank. The checked-on date is
                // added only when it is non-blank too.
                val sourceNote = if (sourceHost == null) {
                    ""
                } else {
                    schedule.checkedOn?.takeIf { it.isNotBlank() }?.let {
                        stringResource(R.string.service_step_source_checked, sourceHost, it)
                    } ?: stringResource(R.string.service_step_source, sourceHost)
                }
                // SelfManaged steps get only the onboard wording and the source note, with no
                // customizable or city parts.
                if (step.origin == ServiceStepOrigin.SelfManaged) {
                    stringResource(R.string.service_step_onboard, source) + sourceNote
                } else {
                    val factory = stringResource(
                        if (step.origin == ServiceStepOrigin.Factory) {
                            R.string.service_step_factory
                        } else {
                            R.string.service_step_hint
                        },
                        source,
                        interval,
                    )
                    // The city part appears when either city axis is set. A missing axis becomes
                    // 0, which stepPhrase omits, so 5000 km with null months yields only the
                    // kilometre phrase.
                    val cityFirst = if (schedule.cityIntervalKm == null && schedule.cityIntervalMonths == null) {
                        ""
                    } else {
                        stringResource(
                            R.string.service_step_city,
                            stepPhrase(schedule.cityIntervalKm ?: 0, schedule.cityIntervalMonths ?: 0),
                        )
                    }
                    factory +
                        sourceNote +
                        stringResource(R.string.service_step_customizable) +
                        cityFirst
                }
            }
        },
    )
}

/**
 * The phrase of the step intervals, by kilometres, by time or by both.
 */
@Composable
private fun stepPhrase(km: Int, months: Int): String {
    // Zero or negative kilometres produce no kilometre part. Grouping uses a non-breaking
    // separator so the number stays on one line.
    val kilometers = if (km > 0) stringResource(R.string.service_kilometers, km.grouped(nonBreaking = true)) else null
    val timespan =
        if (months <= 0) {
            null
        } else {
            // One, two and three years have their own wording; other whole years and
            // plain months go through plurals.
            when (months) {
                // 12, 24 and 36 are matched before the general path. For example, 48 becomes 4
                // through serviceWholeYears and uses the years plural, while 18 returns null and
                // falls back to the 18-month plural.
                12 -> stringResource(R.string.service_step_one_year)
                24 -> stringResource(R.string.service_step_two_years)
                36 -> stringResource(R.string.service_step_three_years)
                else -> serviceWholeYears(months)
                    ?.let { pluralStringResource(R.plurals.service_years, it, it) }
                    ?: pluralStringResource(R.plurals.service_month_count, months, months)
            }
        }
    // When both axes exist they are combined into one phrase; when neither exists, the no-axes
    // text is returned.
    return when {
        kilometers != null && timespan != null -> stringResource(R.string.service_step_first, kilometers, timespan)
        kilometers != null -> kilometers
        timespan != null -> timespan
        else -> stringResource(R.string.service_step_no_axes)
    }
}
