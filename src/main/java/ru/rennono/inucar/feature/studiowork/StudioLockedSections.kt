/*
 * Renders the locked-section page: it reads the status text resource from the access level and
 * places a single dashboard card inside a dashboard page. The card stacks a round badge, the
 * section title, the gold status line and an optional summary, all centred and spaced evenly. The
 * badge shows the section's own icon with a small lock icon overlaid in its lower-right corner.
 * Nothing is emitted before the status check passes, so callers may invoke it for any access
 * level.
 */
package ru.rennono.inucar.feature.studiowork

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType
import ru.rennono.inucar.ui.design.inUCarBrandText

/**
 * Shows why a section is unavailable for this account. Renders nothing when
 * the access level has no status text.
 */
@Composable
fun StudioLockedSectionScreen(
    section: StudioSection,
    access: StudioNavAccess,
) {
    // The status is passed to stringResource, so it is a string resource id; a null return exits
    // before any layout is emitted.
    val status = access.status ?: return
    StudioDashboardPage {
        StudioDashboardCard {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Only the badge goes through StudioHomeEntrance, with index 0; the texts below
                // are laid out directly.
                StudioHomeEntrance(index = 0) {
                    Surface(
                        shape = CircleShape,
                        color = InUCarPalette.raised,
                    ) {
                        // The box is wider than the centred icon by minimumTarget, leaving room at
                        // the edge for the lock. Both icons set their own align, so the TopStart
                        // default here never takes effect.
                        Box(
                            modifier = Modifier.size(InUCarLayout.minimumTarget + InUCarSpacing.xxxl),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            // Both icons have no content description; the heading and status texts
                            // carry the meaning.
                            Icon(
                                painter = painterResource(section.icon),
                                contentDescription = null,
                                modifier = Modifier
                                    .align(Alignment.Center)
                                    .size(InUCarSpacing.xxxl),
                                tint = InUCarPalette.gold,
                            )
                            Icon(
                                painter = painterResource(R.drawable.papers_journal_lock),
                                contentDescription = null,
                                modifier = Modifier
                                    .align(Alignment.BottomEnd)
                                    .size(InUCarSpacing.xl),
                                tint = InUCarPalette.gold,
                            )
                        }
                    }
                }
                // Marking the title as a heading lets accessibility services jump straight to it.
                Text(
                    text = inUCarBrandText(stringResource(section.title)),
                    modifier = Modifier.semantics { heading() },
                    style = InUCarType.title,
                    textAlign = TextAlign.Center,
                )
                Text(
                    text = stringResource(status),
                    style = InUCarType.heading,
                    color = InUCarPalette.gold,
                    textAlign = TextAlign.Center,
                )
                // The summary is skipped when the section has none, or in the one case of
                // Warehouse with Max access; every other pairing shows it.
                section.summary
                    ?.takeUnless {
                        section == StudioSection.Warehouse &&
                            access == StudioNavAccess.Max
                    }?.let { summary ->
                        Text(
                            text = inUCarBrandText(stringResource(summary)),
                            style = InUCarType.body,
                            color = InUCarPalette.secondaryText,
                            textAlign = TextAlign.Center,
                        )
                    }
            }
        }
    }
}
