/*
 * Builds a new ServicePlan from the text and switch states of the plan form and hands it to
 * books.savePlan. Only vehicleId is taken from currentPlan. Every other field comes from the
 * states at the moment of the call.
 */
package ru.rennono.inucar.feature.service

import androidx.compose.runtime.MutableState
import java.time.Instant

// --- План обслуживания -------------------------------------------------------

/** Сохранить план обслуживания. */
internal suspend fun savePlan(
    books: ServiceBooks,
    currentPlan: ServicePlan,
    modeState: MutableState<String>,
    kmState: MutableState<String>,
    monthsState: MutableState<String>,
    exactKmState: MutableState<String>,
    exactDateState: MutableState<String>,
    useDateState: MutableState<Boolean>,
) {
    // Interval text that is empty or not an integer becomes 0. For example, "12a" gives intervalKm
    // = 0. An unreadable exactKm becomes null instead.
    books.savePlan(
        ServicePlan(
            vehicleId = currentPlan.vehicleId,
            mode = modeState.value,
            intervalKm = kmState.value.toIntOrNull() ?: 0,
            intervalMonths = monthsState.value.toIntOrNull() ?: 0,
            exactKm = exactKmState.value.toIntOrNull(),
            // Дата разбирается всегда, но попадает в план только при включённом useDate.
            exactDate = Instant.parse(exactDateState.value).takeIf { useDateState.value },
        ),
    )
}
