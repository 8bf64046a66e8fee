/*
 * Renders one vehicle paper card for a registration or policy. Navigation leaves only through
 * onRoute: a PaperRoute.Edit built from a PaperDraft, or a PaperRoute.Large built from the type
 * and the paper's routeDocumentId. For a policy, the text colour comes from policyStatus, which
 * compares the stored endDate with today's date.
 */
package ru.rennono.inucar.feature.papers.documents

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import java.time.LocalDate
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarThumbnailRow

// Draws a registration or policy card with its view and edit actions; with no paper
// saved yet, the whole card opens the editor instead.
@Composable internal fun RoadCard(type: RoadType, paper: RoadPaper?, onRoute: (PaperRoute) -> Unit) {
    if (paper == null) {
        // Only POLICY is tested, so every other RoadType gets the registration text, and the same
        // check picks the icon below.
        val description = if (type == RoadType.POLICY) R.string.papers_policy_promise
            else R.string.papers_registration_promise
        InUCarCard(
            Modifier.fillMaxWidth().clickable(
                role = Role.Button,
                onClick = { onRoute(PaperRoute.Edit(PaperDraft(type, paper))) },
            ),
        ) {
            InUCarThumbnailRow(
                title = stringResource(type.title),
                subtitle = stringResource(description),
                thumbnail = {
                    Icon(
                        painterResource(
                            if (type == RoadType.POLICY) R.drawable.rashody_insurance
                        else R.drawable.ic_vehicle,
                        ),
                        null,
                        tint = InUCarPalette.gold,
                    )
                },
            )
        }
        // The early return keeps the filled layout from running without a paper, and after it the
        // compiler treats paper as non-null.
        return
    }

    PaperCard {
        PaperSection(type.title)
        RoadNumber(type, paper, false)

        if (type == RoadType.POLICY) {
            // A missing or blank insurer adds no line at all, and the same holds for the note
            // below.
            paper.fields.textAt("insurer")?.takeIf(String::isNotBlank)?.let { Text(it) }
            val expiry = paper.fields.dateAt("endDate")
            // LocalDate.now() is read again on every recomposition, so the status and colour
            // follow the device clock and default zone.
            val today = LocalDate.now()
            val state = policyStatus(expiry, today)
            Text(
                policyValidity(expiry, today),
                color = when (state) {
                    // Expired and yesterday use the theme's error colour, while today and soon use
                    // the warning colour. Any other status falls back to secondary text.
                    PolicyStatus.EXPIRED, PolicyStatus.YESTERDAY ->
                        MaterialTheme.colorScheme.error
                    PolicyStatus.TODAY, PolicyStatus.SOON -> InUCarPalette.warning
                    else -> InUCarPalette.secondaryText
                },
            )
            paper.fields.textAt("note")?.takeIf(String::isNotBlank)?.let { Text(it) }
        } else {
            // The issue line only appears when issuedAt reads as a date.
            paper.fields.dateAt("issuedAt")?.let {
                Text(stringResource(R.string.papers_registration_issue_line, it.paperDate()))
            }
        }

        FlowRow(horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
            // The large view gets only the type and routeDocumentId, not the paper object.
            InUCarButton(
                stringResource(R.string.papers_show),
                { onRoute(PaperRoute.Large(type, paper.routeDocumentId)) },
            )
            // Unlike the placeholder, this edit route starts its draft from the saved paper.
            InUCarButton(
                stringResource(R.string.papers_edit),
                { onRoute(PaperRoute.Edit(PaperDraft(type, paper))) },
                style = InUCarButtonStyle.Text,
            )
        }
    }
}
