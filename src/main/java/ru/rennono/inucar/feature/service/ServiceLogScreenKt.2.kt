/*
 * Builds the service log screen's pieces: an introduction card, optionally followed by the
 * schedule card, an add button, and a tappable mileage card. Each piece draws only from its
 * arguments and string resources. Actions go back to the caller through the onAdd and onEdit
 * callbacks.
 */
package ru.rennono.inucar.feature.service

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import java.time.LocalDate
import java.time.ZoneId
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType

@Composable
fun ServiceLogIntroduction(schedule: ServiceSchedule?) {
    // formatLocale is passed to uppercase so the title follows that locale's case rules, not the
    // device default.
    val language = currentServiceLanguage()
    InUCarCard(Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
            Text(
                stringResource(R.string.service_title).uppercase(language.formatLocale),
                color = InUCarPalette.gold,
                style = InUCarType.label,
            )
            Text(stringResource(R.string.service_plan_title), style = InUCarType.display)
            ServiceNote(stringResource(R.string.service_log_promise))
        }
    }
    // With a null schedule, only the introduction card is shown. Otherwise the schedule card
    // follows as a sibling in the caller's layout.
    schedule?.let { ScheduleCard(it) }
}

@Composable
fun ServiceAddAction(label: Int, onAdd: () -> Unit) {
    // The button keeps the minimum touch target size, while the icon inside is drawn smaller.
    FilledTonalIconButton(onAdd, Modifier.size(InUCarLayout.minimumTarget)) {
        Icon(
            painterResource(android.R.drawable.ic_input_add),
            stringResource(label),
            Modifier.size(InUCarSpacing.xxl),
            tint = InUCarPalette.gold,
        )
    }
}

@Composable
internal fun ServiceMileageCard(
    service: NextService,
    date: LocalDate,
    id: ZoneId,
    hint: Int?,
    onEdit: () -> Unit,
) {
    // The same text serves as the click label, so the whole card acts as one button for
    // accessibility.
    val label = stringResource(R.string.service_mark_mileage)
    InUCarCard(
        Modifier
            .fillMaxWidth()
            .clickable(
                role = Role.Button,
                onClickLabel = label,
                onClick = onEdit,
            )
    ) {
        // The card body is delegated here. A null hint is passed through unchanged.
        serviceMileageCardContent(service, id, date, hint)
    }
}
