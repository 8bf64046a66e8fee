/*
 * Renders the detailing passport screen as a Compose column whose body is driven by an ordered
 * list of sections. Each section value picks one block: loading, error with retry, summary, a
 * journal grouped by kind, a care card, a lifetime table or an empty state. Journal rows write
 * into the caller's selectedId, tab and pendingId states, so opening or removing an entry only
 * changes shared state held by the caller. The save error, the caller's footer and a storage note
 * always follow the sections.
 */
package ru.rennono.inucar.feature.service

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.account.AppLanguage
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateAction
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarStateLayout
import ru.rennono.inucar.ui.design.InUCarType
import java.time.LocalDate
import java.time.ZoneId

// Main column of the detailing passport screen: the header, the section-by-section
// body, the save error, the footer and the storage note.
@Composable
internal fun DetailingPassportScreenContent(
    sections: List<DetailingPassportSection>,
    rows: List<BookRow>,
    date: LocalDate,
    id: ZoneId,
    mutation: ServiceMutation,
    footer: @Composable () -> Unit,
    language: AppLanguage,
    selectedId: MutableState<String?>,
    tab: MutableState<String>,
    pendingId: MutableState<String?>,
    onFirst: () -> Unit,
    onRetry: (() -> Unit)?
) {
    InUCarCard(Modifier.fillMaxWidth()) {
        Column(
            verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)
        ) {
            Text(
                stringResource(R.string.service_detail_kicker).uppercase(language.formatLocale),
                style = InUCarType.stamp,
                color = InUCarPalette.gold
            )
            Text(stringResource(R.string.service_detail_title), style = InUCarType.display)
            ServiceNote(stringResource(R.string.service_detail_promise))
        }
    }
    // Sections render in the order given, so the caller controls both which blocks appear and
    // their order; a section can appear more than once.
    sections.forEach { section ->
        when (section) {
            DetailingPassportSection.Loading -> InUCarState(
                InUCarStateKind.Loading,
                stringResource(R.string.loading)
            )

            DetailingPassportSection.Error -> InUCarCard(Modifier.fillMaxWidth()) {
                InUCarState(
                    InUCarStateKind.Error,
                    stringResource(R.string.service_detail_failed),
                    message = stringResource(R.string.service_detail_failed_message),
                    layout = InUCarStateLayout.Card,
                    action = InUCarStateAction(
                        stringResource(R.string.service_detail_retry),
                        onRetry ?: error("Required value was null.")
                    )
                )
            }

            DetailingPassportSection.Summary -> {
                // Coverages are computed per row and stay index-aligned with rows, so
                // detailingSummary can pair them.
                val coverages = rows.map { row -> row.item.coverage(date, id) }
                // Only the first renewal is passed on, so the summary shows at most one.
                val renewals = detailingRenewals(rows, date, id)
                ServiceCard(R.string.service_detail_summary) {
                    detailingSummary(
                        rows,
                        coverages,
                        renewals.firstOrNull(),
                        language,
                        id
                    )
                }
            }

            // Kind keys are every DetailKind name in enum order, followed by any stored kind
            // strings that match no enum name; distinct keeps one group when several rows share an
            // unrecognised string.
            DetailingPassportSection.Journal -> DetailKind.entries.map { it.name }
                .plus(
                    rows.mapNotNull { row ->
                        row.item.text("kind")?.takeIf { stored ->
                            DetailKind.entries.none { it.name == stored }
                        }
                    }
                ).distinct()
                .forEach { kind ->
                    val entries = rows.filter { row -> row.item.text("kind") == kind }
                    // Enum kinds with no rows produce no card; rows whose stored kind is null
                    // match no key and never appear in the journal.
                    if (entries.isEmpty()) return@forEach
                    val metadata = DetailKind.entries.firstOrNull { it.name == kind }
                    // Unrecognised kinds get a generic title, and that same title is passed to
                    // each of the group's rows.
                    val title = metadata?.title ?: R.string.service_detail_unknown_kind
                    ServiceCard(title) {
                        // The badge shows the group's most urgent status; with no entries it would
                        // be null and no badge is drawn.
                        entries.map { row -> row.item.coverage(date, id).status }
                            .worstCoverage()
                            ?.let { CoverageBadge(it) }
                        entries.forEachIndexed { index, row ->
                            if (index > 0) HorizontalDivider()
                            // Keying by row id ties each row's remembered lambdas to that row when
                            // the list reorders or shrinks.
                            key(row.id) {
                                // The lambda is rebuilt only when the row or either state holder
                                // changes, keeping the same instance across recompositions.
                                val openEntry = remember(selectedId, row, tab) { {
                                    selectedId.value = row.id
                                    // Opening an entry also switches the caller's tab to "record".
                                    tab.value = "record"
                                } }
                                // While a mutation is running the tap is ignored; otherwise only
                                // the row id is stored in pendingId.
                                val removeEntry = remember(mutation, row) { { if (!mutation.running) { pendingId.value = row.id } } }
                                ServiceHistoryRow(openEntry, removeEntry) {
                                    DetailingJournalRow(row.item, title, date, id)
                                }
                            }
                        }
                    }
                }

            DetailingPassportSection.Care -> {
                val kinds = rows.mapNotNull { row -> row.item.detailKind() }
                // When no row yields a kind, the card falls back to every kind that has
                // defaultMonths set; otherwise it gets one kind per matching row, repeats
                // included.
                DetailingCareCard(kinds.ifEmpty { DetailKind.entries.filter { it.defaultMonths != null } })
            }

            DetailingPassportSection.Lifetime -> DetailingLifetimeTable()

            DetailingPassportSection.Empty -> InUCarCard(Modifier.fillMaxWidth()) {
                InUCarState(
                    InUCarStateKind.Empty,
                    stringResource(R.string.service_detail_empty),
                    message = stringResource(R.string.service_detail_empty_message),
                    layout = InUCarStateLayout.Card,
                    action = InUCarStateAction(
                        stringResource(R.string.service_detail_first),
                        onFirst
                    )
                )
            }
        }
    }
    ServiceSaveError(mutation)
    footer()
    ServiceNote(stringResource(R.string.service_detail_storage))
}

// The most urgent status among the rows: expired, then ending today, then soon, then active.
private fun List<Coverage>.worstCoverage(): Coverage? =
    listOf(Coverage.Expired, Coverage.Today, Coverage.Soon, Coverage.Active).firstOrNull { it in this }
