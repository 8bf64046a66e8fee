/*
 * Shows a vehicle's market price as a card. It draws the cached snapshot at once, then refreshes
 * it whenever the screen is online. When Russian services are allowed, it adds outbound listing
 * search links. A vehicle without a market subject gets the year picker instead, which saves a
 * VIN-suggested year; nothing is drawn when no years are suggested or no make-and-model identity
 * exists.
 */
package ru.rennono.inucar.feature.garage

import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import ru.rennono.inucar.R
import ru.rennono.inucar.data.Vehicle
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarType
import ru.rennono.inucar.ui.formatNumber

/**
 * The vehicle page's market price: the cached snapshot at once, a refresh through the market-price
 * jobs while online, and the listing searches (drom, avito, auto.ru) when Russian services are
 * shown. A vehicle without a year is offered the model years its VIN suggests; nothing is drawn for one
 * without make and model.
 */
@Composable
internal fun VehicleMarketPriceCard(local: LocalRecords, vehicle: Vehicle, offline: Boolean, showLinks: Boolean, modifier: Modifier = Modifier) {
    val info = vehicle.info
    // When marketSubject returns null, the picker is drawn and the rest of the card is skipped.
    val subject = remember(info) { marketSubject(info) } ?: return VehicleYearPicker(local, vehicle, modifier)
    val context = LocalContext.current
    // Built from the application context, so the store does not hold the activity.
    val store = remember(context) { MarketPriceStore(context.applicationContext) }
    // Starts from the synchronous cached snapshot and resets when the subject changes.
    var snapshot by remember(subject) { mutableStateOf(store.snapshot(subject)) }
    var failed by remember(subject) { mutableStateOf(false) }
    // Reruns when the subject or the connectivity flag changes. While offline it leaves the cached
    // snapshot and the failure flag as they are.
    LaunchedEffect(subject, offline) {
        if (offline) return@LaunchedEffect
        failed = false
        snapshot = try {
            snapshot.afterRefresh(store.refresh(subject))
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            failed = true
            snapshot
        }
    }
    val uriHandler = LocalUriHandler.current
    InUCarCard(modifier.fillMaxWidth().testTag("garage-market-price")) {
        Text(stringResource(R.string.garage_classic_valuation), style = InUCarType.heading)
        val report = snapshot?.report
        // marketPricePresentation picks a single state from the snapshot, the offline flag and the
        // failure flag.
        when (marketPricePresentation(snapshot, offline, failed)) {
            MarketPricePresentation.Loading -> InUCarState(InUCarStateKind.Loading, stringResource(R.string.garage_loading))
            MarketPricePresentation.Price -> {
                // The price line is left out when the report has no numeric price.
                report?.numericPrice?.let { Text(stringResource(R.string.vehicle_rubles, formatNumber(it)), style = InUCarType.title) }
                report?.let { Text(stringResource(R.string.garage_market_date, it.asOf), style = InUCarType.label) }
            }
            MarketPricePresentation.Empty -> Text(stringResource(R.string.garage_valuation_empty_listings))
            MarketPricePresentation.Offline -> InUCarState(InUCarStateKind.Offline, stringResource(R.string.garage_market_offline))
            MarketPricePresentation.Error -> InUCarState(InUCarStateKind.Error, stringResource(R.string.garage_save_retry))
        }
        if (showLinks) {
            // Links are built from the subject and the report's search URL, if any. Each row shows
            // only the link's host, and a failure to open the link is ignored.
            marketListingLinks(subject.make, subject.model, subject.year, report?.searchUrl).forEach { link ->
                Row(
                    Modifier.fillMaxWidth().clickable(role = Role.Button) { runCatching { uriHandler.openUri(link) } },
                    horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(Uri.parse(link).host.orEmpty(), Modifier.weight(1f), style = InUCarType.body)
                    ComposableSingletonsVehicleMarketPriceCardKt.externalLinkIcon()
                }
            }
        }
    }
}

/** The model years the VIN suggests, for a vehicle with make and model but no year; a tap saves the year. */
@Composable
private fun VehicleYearPicker(local: LocalRecords, vehicle: Vehicle, modifier: Modifier) {
    // Nothing is drawn when the year is already known or the vehicle has no market identity.
    if (vehicle.info.year != null || marketIdentity(vehicle.info) == null) return
    // A null from suggestedMarketYears also means no card.
    val years = remember(vehicle.info.vin) { suggestedMarketYears(vehicle.info.vin.orEmpty())?.toList() } ?: return
    val scope = rememberCoroutineScope()
    // These flags are keyed on the vehicle id, so switching vehicles clears saving, failure and
    // closed.
    val saving = remember(vehicle.id) { mutableStateOf(false) }
    val failed = remember(vehicle.id) { mutableStateOf(false) }
    var closed by remember(vehicle.id) { mutableStateOf(false) }
    if (closed) return
    // Clears the previous failure, marks the save as in progress, and launches saveVehicleYear.
    // The save gets the scope's isActive check and a callback that closes the card.
    val save: (Int) -> Unit = { year ->
        saving.value = true
        failed.value = false
        scope.launch { saveVehicleYear(local, vehicle, { scope.isActive }, { closed = true }, year, failed, saving) }
    }
    InUCarCard(modifier.fillMaxWidth().testTag("garage-market-year")) {
        ComposableSingletonsVehicleMarketPriceCardKt.vehicleYearLabel()
        LazyRow(horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
            // When the last save failed, an error item comes before the years.
            if (failed.value) item(content = ComposableSingletonsVehicleMarketPriceCardKt.priceErrorItem)
            // Items are keyed by year value, so each chip keeps its identity across recomposition.
            items(years.size, key = { years[it] }) { YearItemContent4(this, it, years, saving, save) }
        }
    }
}
