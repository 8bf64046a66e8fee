package ru.rennono.inucar.feature.studiowork

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import java.text.Collator
import ru.rennono.inucar.ui.design.InUCarSpacing

// Lists either clients or cars, filtered by the search query and sorted with the
// device locale's collation, and can open the matching create dialog.
@Composable
fun StudioClientsScreen(
    book: StudioBook,
    state: StudioWorkspaceState,
    showCars: Boolean,
    onSegment: (Boolean) -> Unit,
    onClient: (String) -> Unit,
    onCar: (String) -> Unit,
) {
    val queryState = rememberSaveable { mutableStateOf("") }
    // This is saveable so an open create dialog survives recreation.
    val shouldOpenCreateState = rememberSaveable { mutableStateOf(false) }
    var shouldOpenCreate by shouldOpenCreateState
    val canWrite = state.editable && !state.busy
    val context = LocalContext.current
    val locale = context.resources.configuration.locales[0]
    val haptic = LocalHapticFeedback.current
    // IDs are lowercased when grouped, so any lookup into these maps must lowercase its key too,
    // or a client whose ID differs only in case finds nothing.
    val ordersByClient = remember(book.orders) {
        book.orders.groupBy { order -> order.clientID.lowercase() }
    }
    val carsByClient = remember(book.cars) {
        book.cars.groupBy { car -> car.clientID.lowercase() }
    }
    val orderCountsByCar = remember(book.orders) {
        // Orders with no car are counted together under the null key.
        book.orders.groupingBy { order -> order.carID?.lowercase() }.eachCount()
    }
    val looksByCar = remember(book.looks) {
        book.looks.groupingBy { look -> look.carID.lowercase() }.eachCount()
    }
    // This is the largest per-client order total, or 0 when there are no clients. For example, a
    // client with orders of 1000 and 500 and another with 300 gives 1500.
    val maxMoney = remember(book.clients, ordersByClient) {
        book.clients.maxOfOrNull { client ->
            ordersByClient[client.id.lowercase()].orEmpty().sumOf { order -> order.totalRubles }
        } ?: 0L
    }
    val query = queryState.value
    // This is keyed on query, so it recomputes whenever the search text changes. The filter itself
    // reads the same state value.
    val clients = remember(book, query, locale, showCars) {
        // Only the visible segment is built, and the other list stays empty.
        if (showCars) emptyList() else {
            // Collation follows the device's first locale. Names that collate equal keep their
            // book order because sortedWith is stable.
            val collator = Collator.getInstance(locale)
            book.clients
                .filter { client ->
                    studioMatchesClient(
                        client = client,
                        cars = carsByClient[client.id.lowercase()].orEmpty(),
                        query = queryState.value,
                    )
                }
                .sortedWith { first, second -> collator.compare(first.name, second.name) }
        }
    }
    val cars = remember(book, query, locale, showCars) {
        if (!showCars) emptyList() else {
            val collator = Collator.getInstance(locale)
            book.cars
                .filter { car -> studioMatchesCar(car = car, client = book.client(car.clientID), query = queryState.value) }
                .sortedWith { first, second -> collator.compare(first.title, second.title) }
        }
    }
    StudioOrderCanvas(Modifier.imePadding()) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(InUCarSpacing.pageInset),
            verticalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
        ) {
            buildClientList(showCars, cars, clients, book, haptic, onSegment, queryState, shouldOpenCreateState, canWrite, onCar, state, orderCountsByCar, looksByCar, ordersByClient, onClient, carsByClient, maxMoney, this)
        }
    }
    // The dialog follows the current segment, so switching segments while it is open swaps which
    // dialog shows.
    if (shouldOpenCreate) {
        if (showCars) {
            StudioCarDialog(
                null,
                null,
                book = book,
                state = state,
                onDismiss = { shouldOpenCreate = false },
                onCreated = { shouldOpenCreate = false },
            )
        } else {
            StudioClientDialog(
                initialName = null,
                clients = book.clients,
                canWrite = canWrite,
                onDismiss = { shouldOpenCreate = false },
                onCreated = { shouldOpenCreate = false },
                onCreateCar = { client -> state.createCar(client.id); shouldOpenCreate = false },
                notice = state.notice,
            )
        }
    }
}
