/*
 * Shows one stored vehicle check as a full screen: a header titled from the record's purpose,
 * followed by its evidence, with showLinks passed to both page and evidence.
 */
package ru.rennono.inucar.feature.dossier

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import ru.rennono.inucar.ui.GarageDesignHeader

@Composable fun VehicleCheckResultScreen(
    record: CheckRecord,
    showLinks: Boolean,
    archive: VehicleCheckArchive,
    registrationFixture: Boolean = false,
    onBack: () -> Unit,
) {
    // The system back gesture calls the same onBack as the header, so both ways out behave alike.
    androidx.activity.compose.BackHandler(onBack = onBack)
    VehicleCheckPage(showLinks) {
        GarageDesignHeader(record.purpose.title(), onBack)
        VehicleCheckEvidence(record, showLinks, archive, registrationFixture)
    }
}
