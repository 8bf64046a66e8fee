/*
 * Renders one service visit into a column: the date in the app language, then optional mileage, a
 * dot-joined line of works and note, the place, optional cost, an edit action and attachments. One
 * MutableState<String> carries the screen mode; the accessors read it and updateState writes it,
 * so the edit action stores "edit", which selectByMode checks.
 */
package ru.rennono.inucar.feature.service

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import java.time.ZoneId
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.account.AppLanguage
import ru.rennono.inucar.ui.design.InUCarType

/**
 * mode, text and selection all return the same state.value.
 */
internal fun mode(state: MutableState<String>) = state.value

internal fun text(state: MutableState<String>) = state.value

internal fun selection(state: MutableState<String>) = state.value

internal fun updateState(state: MutableState<String>, value: String) {
    state.value = value
}

private fun selectByMode(onEdit: () -> Unit, onOther: () -> Unit, state: MutableState<String>) {
    // Only the exact value "edit" runs onEdit; every other value runs onOther.
    if (mode(state) == "edit") onEdit() else onOther()
}

@Composable
internal fun ColumnScope.servicePageContent(
    visit: ServiceVisit,
    zoneId: ZoneId,
    language: AppLanguage,
    state: MutableState<String>,
    books: ServiceBooks,
    row: BookRow,
    workLabels: Array<String>,
) {
    // The instant becomes a calendar date in zoneId, so a visit near midnight can show a different
    // day per zone.
    val date = visit.performedAt.atZone(zoneId).toLocalDate()
    ServiceNote(date.displayDate(language))
    visit.mileageKm?.let { km -> Text(stringResource(R.string.service_kilometers, km.grouped()), style = InUCarType.dataMedium) }
    // Work labels are looked up by the work's position in serviceWorks; unknown works are skipped.
    val list = (visit.works.mapNotNull { work -> workLabels.getOrNull(serviceWorks.indexOf(work)) } +
        (if (visit.note.isBlank()) null else visit.note)).filterNotNull()
    // Two known works plus the note "leak" show as "label1 · label2 · leak"; no labels and a blank
    // note show nothing.
    if (list.isNotEmpty()) Text(list.joinToString(" · "))
    if (visit.place.isNotBlank()) Text(visit.place)
    visit.costRubles?.let { rub -> Text(stringResource(R.string.service_rubles, rub.grouped()), style = InUCarType.dataMedium) }
    // remember(state) keeps one click lambda across recompositions until the state object changes.
    ServiceAction(R.string.service_edit, onClick = remember(state) { { updateState(state, "edit") } })
    ServiceAttachments(books, visitList, row, protected = false)
}
