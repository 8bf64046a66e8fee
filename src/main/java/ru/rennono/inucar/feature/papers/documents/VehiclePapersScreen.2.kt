/*
 * Renders the vehicle papers destination from account records read from a composition local. While
 * those records are null it draws only a header and a loading state. Once they exist it builds a
 * PapersShelfScope and hands the records and flags to PapersShelf. The scope combines an accident
 * archive scope for the account, a lower-cased vehicle id and a slot made from the navigation
 * personal slot plus the view kind.
 */
package ru.rennono.inucar.feature.papers.documents

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import java.util.Locale
import ru.rennono.inucar.R
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.ui.LocalAccountRecords
import ru.rennono.inucar.ui.LocalFrameScope
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarWarmCanvas
import ru.rennono.inucar.ui.wiring.WiringScope

// Papers screen: shows the header with a loading state until the account records
// are available, then the papers shelf.
@Composable
fun PapersDestination(
    vehicleId: String?,
    onBack: () -> Unit,
    ordersOnly: Boolean,
    showRussianServices: Boolean,
    openPolicy: Boolean = false,
    policyRecordId: String? = null,
    wiring: WiringScope? = LocalFrameScope.current,
) {
    val records: LocalRecords? = LocalAccountRecords.current
    // The title and back label are chosen before the records check, so the loading header and
    // PapersShelf get the same resources.
    val title = if (ordersOnly) R.string.papers_orders else R.string.papers_title
    val backLabel = if (openPolicy) R.string.papers_close else R.string.papers_back
    InUCarWarmCanvas(Modifier.fillMaxSize()) {
        Column(
            Modifier.align(Alignment.TopCenter).widthIn(max = InUCarLayout.contentMaxWidth).fillMaxSize()
                .padding(horizontal = InUCarSpacing.pageInset, vertical = InUCarSpacing.m),
        ) {
            // Null records means the account records are not yet provided, so no shelf scope can
            // be built.
            if (records == null) {
                PapersHeader(title, backLabel, onBack)
                InUCarState(InUCarStateKind.Loading, stringResource(R.string.papers_loading))
            } else {
                val archive = accidentArchiveScope(records.accountId)
                // Falls back to an empty slot when wiring, its navigation or the current value is
                // absent.
                val slot = wiring?.model?.navigation?.value?.personalSlot.orEmpty()
                // openPolicy wins over ordersOnly: slot "s" with policyRecordId "p1" gives
                // "s/policy/p1", and a null id gives "s/policy/".
                val kind = when {
                    openPolicy -> "policy/${policyRecordId.orEmpty()}"
                    ordersOnly -> "orders"
                    else -> "documents"
                }
                // Lower-casing with Locale.ROOT makes ids differing only in case share one scope;
                // a null vehicleId becomes empty.
                val shelfScope = PapersShelfScope(
                    owner = archive,
                    vehicle = vehicleId?.lowercase(Locale.ROOT).orEmpty(),
                    slot = "$slot/$kind",
                )
                // A new owner, vehicle or slot starts the shelf with fresh state.
                key(shelfScope.owner, shelfScope.vehicle, shelfScope.slot) {
                    PapersShelf(
                        scope = shelfScope,
                        records = records,
                        vehicleId = vehicleId,
                        ordersOnly = ordersOnly,
                        openPolicy = openPolicy,
                        showRussianServices = showRussianServices,
                        policyRecordId = policyRecordId,
                        wiring = wiring,
                        root = title,
                        rootBack = backLabel,
                        onBack = onBack,
                    )
                }
            }
        }
    }
}
