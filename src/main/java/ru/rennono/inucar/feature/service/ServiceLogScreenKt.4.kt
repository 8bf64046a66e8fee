/*
 * Builds the editor for a service plan as Compose form state seeded from the given plan, with
 * every field held as saveable text. The chosen mode decides whether interval or exact-target
 * inputs are shown. Saving is enabled only when every numeric field passes validNumber. Saving
 * passes the current text to planMutation, which runs savePlan through the shared mutation and
 * then gives a confirm haptic and calls onBack.
 */
package ru.rennono.inucar.feature.service

import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import java.time.Instant
import ru.rennono.inucar.R

/**
 * A blank field counts as valid, so clearing a field never blocks saving. "12a", "1.5" and
 * "3000000000" (past Int range) are all invalid.
 */
fun String.validNumber(): Boolean = isEmpty() || toIntOrNull() != null

// Edits when the next service is due: by a repeating interval or by an exact target.
@Composable
internal fun ServicePlanEditor(books: ServiceBooks, plan: ServicePlan, onBack: () -> Unit) {
    var mode by rememberSaveable { mutableStateOf(plan.mode) }
    var intervalKm by rememberSaveable { mutableStateOf(plan.intervalKm.toString()) }
    var intervalMonths by rememberSaveable { mutableStateOf(plan.intervalMonths.toString()) }
    var targetKm by rememberSaveable { mutableStateOf(plan.exactKm?.toString().orEmpty()) }
    var targetDateEnabled by rememberSaveable { mutableStateOf(plan.exactDate != null) }
    // The date is kept as Instant text and read back with Instant.parse. If the plan has no exact
    // date, it starts at the current time so the toggle has a value to show.
    var targetDate by rememberSaveable { mutableStateOf((plan.exactDate ?: Instant.now()).toString()) }
    val mutation = rememberServiceMutation()
    val haptics = LocalHapticFeedback.current
    // While a save runs, this empty handler swallows back presses, and Cancel is disabled too.
    BackHandler(enabled = mutation.running) { }
    ServicePage(
        title = stringResource(R.string.service_next),
    ) {
        ServicePicker(
            title = R.string.service_plan_mode,
            options = listOf("interval", "exact"),
            selected = mode,
            label = { stringResource(if (it == "exact") R.string.service_exact else R.string.service_interval) },
            onSelect = { mode = it },
        )
        // Any mode other than "interval" shows the exact-target inputs.
        if (mode == "interval") {
            ServiceField(R.string.service_interval_km, intervalKm, { intervalKm = it }, true)
            ServiceField(R.string.service_interval_months, intervalMonths, { intervalMonths = it }, true)
            ServiceNote(stringResource(R.string.service_zero_axis))
        } else {
            ServiceField(R.string.service_target_km, targetKm, { targetKm = it }, true)
            ServiceToggle(stringResource(R.string.service_also_date), targetDateEnabled, { targetDateEnabled = it })
            if (targetDateEnabled) ServiceDate(R.string.service_target_date, Instant.parse(targetDate), { targetDate = serviceSelectedDate(Instant.parse(targetDate), it).toString() })
        }
        // All three fields are checked whatever the mode. A stale "abc" in intervalKm still blocks
        // saving in exact mode.
        val advanced = intervalKm.validNumber() && intervalMonths.validNumber() && targetKm.validNumber()
        val save = {
            planMutation(mutation, books, plan, mode, intervalKm, intervalMonths, targetKm, targetDate, targetDateEnabled, haptics, onBack)
        }
        ServiceSave(mutation, advanced, save)
        ServiceAction(R.string.service_cancel, !mutation.running, onBack)
    }
}

private fun planMutation(
    mutation: ServiceMutation,
    books: ServiceBooks,
    plan: ServicePlan,
    mode: String,
    intervalKm: String,
    intervalMonths: String,
    targetKm: String,
    targetDate: String,
    useDate: Boolean,
    haptics: HapticFeedback,
    onBack: () -> Unit,
) = mutation.run({
    // The captured values are wrapped in fresh state holders to pass to savePlan.
    savePlan(books, plan, mutableStateOf(mode), mutableStateOf(intervalKm), mutableStateOf(intervalMonths), mutableStateOf(targetKm), mutableStateOf(targetDate), mutableStateOf(useDate))
}) {
    haptics.performHapticFeedback(HapticFeedbackType.Confirm)
    onBack()
}
