/*
 * Builds a scrolling column of vehicle paper cards and hands every tap to the caller as a
 * PaperRoute through navigate. The flags and the book's contents decide which cards appear. When
 * ordersOnly is set, only the work orders folder shows; otherwise the passport, the registration
 * or an occupied notice, an optional policy card and the storage button surround it. Expansion
 * state and archive retry are kept by the caller.
 */
package ru.rennono.inucar.feature.papers.documents

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarStatus
import ru.rennono.inucar.ui.design.InUCarStatusPill
import ru.rennono.inucar.ui.design.InUCarType

// Lays out the vehicle's papers, the order folder and the storage button.
@Composable
internal fun PapersShelf(
    book: PapersBook,
    ordersOnly: Boolean,
    showRussianServices: Boolean,
    notices: AccidentArchiveLoad,
    onRetryArchive: () -> Unit,
    navigate: (PaperRoute) -> Unit,
    expansion: Boolean?,
    onExpand: (Boolean) -> Unit,
) {
    // Scroll state is remembered, so the position survives recomposition, and spacedBy puts
    // InUCarSpacing.m between whichever cards are shown.
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
    ) {
        if (!ordersOnly) {
            VehiclePassportCard(book)
            // An occupied slot swaps the registration card for a warning card, so
            // book.registration is not shown in that case.
            if (book.registrationOccupied) {
                PaperCard {
                    Row(verticalAlignment = Alignment.Top) {
                        // weight(1f) gives the heading the width left over, which keeps the pill
                        // at the end of the row.
                        Text(
                            stringResource(R.string.papers_slot_occupied),
                            style = InUCarType.heading,
                            modifier = Modifier.weight(1f),
                        )
                        Spacer(Modifier.size(InUCarSpacing.s))
                        InUCarStatusPill(stringResource(R.string.papers_contact_garage), InUCarStatus.Warning)
                    }
                    Text(
                        stringResource(R.string.papers_occupied_text),
                        style = InUCarType.body,
                    )
                }
            } else {
                RoadCard(RoadType.REGISTRATION, book.registration, navigate)
            }
            // With showRussianServices false and a null policy the card is skipped; with the flag
            // true it shows even when the policy is null.
            if (showRussianServices || book.policy != null) {
                RoadCard(RoadType.POLICY, book.policy, navigate)
            }
        }
        WorkOrdersFolder(
            orders = book.orders,
            onOpen = { row ->
                navigate(if (row.warranty) PaperRoute.Edit(PaperDraft(null, order = row)) else PaperRoute.Order(row.key))
            },
            onAdd = { navigate(PaperRoute.Edit(PaperDraft(null))) },
            notices = notices,
            onRetryArchive = onRetryArchive,
            onNotice = { navigate(PaperRoute.Notice(it.id)) },
            expansion = expansion,
            onExpand = onExpand,
        )
        if (!ordersOnly) {
            InUCarButton(stringResource(R.string.papers_storage), { navigate(PaperRoute.Storage) }, style = InUCarButtonStyle.Text)
        }
    }
}

/**
 * Every type other than POLICY gets the registration title.
 */
internal val RoadType.title get() = if (this == RoadType.POLICY) R.string.papers_policy else R.string.papers_registration
