/*
 * Shows the reports saved from earlier vehicle checks in a session and lets the user open one to
 * read its sections. LegacyVinReportScreen first loads reports from the session's local archive
 * and then, unless localArchiveOnly is set, merges in reports fetched from the session client. The
 * loading, failure and retry state decides which skeleton, empty or error placeholders appear. A
 * report is keyed by reportId, or by checkedAt when it has none, and selectedId holds the key of
 * the opened report. LegacySectionCard draws each section either as an open-check card or as a
 * collapsible card of blocks and entries.
 */
package ru.rennono.inucar.feature.dossier

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.key
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.activity.compose.BackHandler
import java.util.concurrent.CancellationException
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.GarageDesignHeader
import ru.rennono.inucar.ui.GarageDesignPage
import ru.rennono.inucar.ui.GarageLoadingSkeleton
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarCardSkeleton
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateAction
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarType

@Composable
fun LegacyVinReportScreen(
    session: VehicleCheckSession?,
    localArchiveOnly: Boolean,
    onBack: () -> Unit
) {
    // Keyed on session, so the list, loading and failure flags reset whenever a different session
    // arrives.
    var reports by remember(session) { mutableStateOf<List<LegacyReport>>(emptyList()) }
    // Saved across configuration changes and not keyed on session; if the kept key matches no
    // report in the new list, report is null and the list is shown.
    var selectedId by rememberSaveable { mutableStateOf<String?>(null) }
    // Starts true when a session exists, so the skeleton appears on the first frame before the
    // effect has run.
    var loading by remember(session) { mutableStateOf(session != null) }
    var requestFailed by remember(session) { mutableStateOf(false) }
    // Each retry increments this counter, which relaunches the effect below.
    var attempt by remember { mutableIntStateOf(0) }
    // A change to any key cancels the running load and starts a new one.
    LaunchedEffect(session, localArchiveOnly, attempt) {
        if (session == null) return@LaunchedEffect
        loading = true
        requestFailed = false
        try {
            // Local reports are assigned before the network call, so they stay visible if the
            // remote request fails and the error appears beside them.
            reports = session.archive.previousReports()
            if (!localArchiveOnly) {
                // The merged list replaces the local one entirely.
                reports = session.archive.mergePreviousReports(session.client.previousReports())
            }
        } catch (error: CancellationException) {
            // Rethrown so a cancelled load, from a key change or leaving the screen, is not shown
            // as a request failure.
            throw error
        } catch (_: Exception) {
            requestFailed = true
        } finally {
            loading = false
        }
    }
    // Uses the same key as the row click; when two reports share a key, the first one in the list
    // wins. A report with a null reportId and checkedAt "X" matches selectedId "X".
    val report = reports.firstOrNull { (it.reportId ?: it.checkedAt) == selectedId }
    // Back first leaves an opened report, then the screen itself.
    val handleBack = remember(onBack) {
        { if (selectedId == null) onBack() else selectedId = null }
    }
    BackHandler(onBack = handleBack)
    GarageDesignPage {
        GarageDesignHeader(R.string.garage_legacy_title, handleBack)
        if (report == null) {
            // The full card skeleton appears only while nothing can be listed yet; a reload with
            // reports already present shows the lighter skeleton above the list instead.
            if (loading && reports.isEmpty()) {
                InUCarCardSkeleton(
                    Modifier
                        .fillMaxWidth()
                        .semantics { progressBarRangeInfo = ProgressBarRangeInfo.Indeterminate }
                )
            } else if (loading) {
                GarageLoadingSkeleton()
            }
            // The empty state needs a finished load with no failure, so a failed request shows
            // only the error.
            if (reports.isEmpty() && !loading && !requestFailed) {
                InUCarState(
                    InUCarStateKind.Empty,
                    stringResource(R.string.garage_legacy_empty)
                )
            }
            // Retry increments attempt, which restarts the effect with the same session.
            if (requestFailed) {
                InUCarState(
                    InUCarStateKind.Error,
                    stringResource(R.string.garage_check_unavailable),
                    action = InUCarStateAction(
                        stringResource(R.string.retry),
                        onClick = { attempt += 1 }
                    )
                )
            }
            if (reports.isNotEmpty()) InUCarCard(Modifier.fillMaxWidth()) {
                Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
                    Text(stringResource(R.string.garage_legacy_saved), style = InUCarType.title)
                    reports.forEach { item ->
                        HorizontalDivider(color = InUCarPalette.separator)
                        Column(
                            Modifier
                                .fillMaxWidth()
                                .clickable(role = Role.Button) {
                                    // Must build the key the same way as the lookup above, or the
                                    // opened report would never be found.
                                    selectedId = item.reportId ?: item.checkedAt
                                }
                                .heightIn(min = InUCarLayout.minimumTarget)
                                .padding(vertical = InUCarSpacing.xs),
                            Arrangement.Center,
                            Alignment.Start
                        ) {
                            Text(
                                item.vehicleName ?: stringResource(R.string.garage_legacy_car),
                                style = InUCarType.heading
                            )
                            Text(
                                checkedLabel(item.checkedAt),
                                style = InUCarType.label,
                                color = InUCarPalette.secondaryText
                            )
                        }
                    }
                    Text(stringResource(R.string.garage_legacy_cache_caption), style = InUCarType.label)
                }
            }
        } else {
            Text(stringResource(R.string.garage_legacy_from_saved), style = InUCarType.heading)
            Text(checkedLabel(report.checkedAt))
            report.sections.forEachIndexed { index, section ->
                key(selectedId, index) {
                    // Links are hidden when only the local archive is in use.
                    LegacySectionCard(section, showLinks = !localArchiveOnly)
                }
            }
            if (report.sections.isEmpty()) {
                InUCarState(
                    InUCarStateKind.Empty,
                    stringResource(R.string.garage_legacy_no_information)
                )
            }
            Text(stringResource(R.string.garage_legacy_reopened))
        }
    }
}

@Composable
private fun LegacySectionCard(section: LegacySection, showLinks: Boolean) {
    // Open-check sections are handed off whole and return before any expansion state is created.
    section.openCheck?.let {
        OpenVehicleCheckCard(
            it,
            showLinks
        )
        return
    }
    // Collapsed by default; the state survives configuration changes.
    var expanded by rememberSaveable { mutableStateOf(false) }
    InUCarCard(Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
            DossierDisclosureHeader(
                title = "${section.title} · ${section.entryCount}",
                expanded = expanded,
                onExpandedChange = { expanded = it }
            )
            // Blocks are composed only while the section is expanded.
            if (expanded) section.blocks.forEach { block ->
                block.title?.let { Text(it, style = InUCarType.heading) }
                block.entries.forEach { entry ->
                    Text(
                        entry.label,
                        color = InUCarPalette.secondaryText
                    )
                    Text(entry.value)
                    // The detail line is optional and drawn only when present.
                    entry.detail?.let {
                        Text(
                            it,
                            style = InUCarType.label
                        )
                    }
                }
            }
        }
    }
}
