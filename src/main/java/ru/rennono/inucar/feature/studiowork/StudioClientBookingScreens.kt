/*
 * Renders a studio's client and car registry in Jetpack Compose: a searchable list that switches
 * between clients and cars, a client page, a car page with its looks and orders, and the rows,
 * avatars, plates and counters these screens share. Every screen reads a StudioBook snapshot and
 * derives its groupings, filters and totals with remember, keyed on the parts of the book it uses.
 * Every write goes through StudioWorkspaceState calls such as saveClient, removeClient, removeCar
 * and shareLook. Those calls take callbacks that close a dialog or navigate away once the work is
 * done. Whether a dialog is open is kept in boolean state that the buttons set and the dialogs'
 * close or save callbacks clear. Plates are normalized, then spaced by the Russian plate pattern,
 * and given a character-by-character spoken form for accessibility.
 */
package ru.rennono.inucar.feature.studiowork

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.FilterChip
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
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
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.studios.StudioHeading
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarType
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.rennono.inucar.ui.design.InUCarLayout
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.semantics.hideFromAccessibility
import java.io.File
import ru.rennono.inucar.ui.design.InUCarRadius
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import java.text.BreakIterator
import java.util.Locale
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextButton
import java.time.YearMonth
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateKind
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.semantics.semantics
import androidx.compose.foundation.layout.ColumnScope
import ru.rennono.inucar.ui.design.InUCarThumbnailRow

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
    // The query lives in a saveable MutableState, so it survives configuration changes. The state
    // object itself is handed to buildClientList: the search field writes it there, and the
    // filters below read it.
    val queryState = rememberSaveable { mutableStateOf("") }
    // Also kept as a state object rather than only a delegate, because buildClientList runs in the
    // non-composable LazyListScope builder and must still be able to raise the flag.
    val shouldOpenCreateState = rememberSaveable { mutableStateOf(false) }
    var shouldOpenCreate by shouldOpenCreateState
    // Writing needs the studio's licence (StudioLicence.kt) and a book this version may write.
    val canWrite = studioWriteEnabled(studioLicensed()) && !state.busy
    val context = LocalContext.current
    // Only the first configured locale is used. It keys the sorted lists below, so a locale change
    // re-sorts them.
    val locale = context.resources.configuration.locales[0]
    val haptic = LocalHapticFeedback.current
    // Keys are lowercased, and lookups use client.id.lowercase(), so ids match regardless of case.
    // For example, an order with clientID "AB1" lands in the group of a client whose id is "ab1".
    val ordersByClient = remember(book.orders) {
        book.orders.groupBy { order -> order.clientID.lowercase() }
    }
    val carsByClient = remember(book.cars) {
        book.cars.groupBy { car -> car.clientID.lowercase() }
    }
    // The key is nullable because an order may have no carID. Such orders are counted together
    // under the null key, which no car row ever looks up.
    val orderCountsByCar = remember(book.orders) {
        book.orders.groupingBy { order -> order.carID?.lowercase() }.eachCount()
    }
    val looksByCar = remember(book.looks) {
        book.looks.groupingBy { look -> look.carID.lowercase() }.eachCount()
    }
    // The largest order total of any single client, or 0 when the book has no clients. It is taken
    // over all clients, not the filtered list, so it stays the same while the user types. For
    // example, with client A at 1500 + 2500 and client B at 3000, the value is 4000.
    val maxMoney = remember(book.clients, ordersByClient) {
        book.clients.maxOfOrNull { client ->
            ordersByClient[client.id.lowercase()].orEmpty().sumOf { order -> order.totalRubles }
        } ?: 0L
    }
    // Reading the value here makes the query a remember key below, so each keystroke rebuilds the
    // filtered lists.
    val query = queryState.value
    // In car mode this returns an empty list without filtering, so only the segment on screen pays
    // for filtering and sorting.
    val clients = remember(book, query, locale, showCars) {
        if (showCars) emptyList() else {
            // Collator compares names by the locale's rules instead of raw character codes. A new
            // instance is made on each recompute, and only inside this block.
            val collator = Collator.getInstance(locale)
            book.clients
                .filter { client ->
                    studioMatchesClient(
                        client = client,
                        cars = carsByClient[client.id.lowercase()].orEmpty(),
                        search = queryState.value,
                    )
                }
                .sortedWith { first, second -> collator.compare(first.name, second.name) }
        }
    }
    // Mirrors the client branch: empty in client mode, otherwise the book's cars are filtered by
    // the query and sorted by title.
    val cars = remember(book, query, locale, showCars) {
        if (!showCars) emptyList() else {
            val collator = Collator.getInstance(locale)
            book.cars
                .filter { car -> studioMatchesCar(car = car, owner = book.client(car.clientID), search = queryState.value) }
                .sortedWith { first, second -> collator.compare(first.title, second.title) }
        }
    }
    // imePadding lifts the list above the on-screen keyboard while the search field has focus.
    StudioOrderCanvas(Modifier.imePadding()) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(InUCarSpacing.pageInset),
            verticalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
        ) {
            // The LazyListScope is passed explicitly as the last argument, and buildClientList
            // runs its item declarations inside it through with(scope).
            buildClientList(showCars, cars, clients, book, haptic, onSegment, queryState, shouldOpenCreateState, canWrite, onCar, state, orderCountsByCar, looksByCar, ordersByClient, onClient, carsByClient, maxMoney, this)
        }
    }
    // The dialog kind follows the current segment, so the same flag opens the car dialog in car
    // mode and the client dialog in client mode.
    if (shouldOpenCreate) {
        if (showCars) {
            // Both nulls mean a new car with no fixed owner. The dialog closes both on close and
            // after a save.
            StudioCarDialog(
                null,
                null,
                book = book,
                state = state,
                onClose = { shouldOpenCreate = false },
                onSaved = { shouldOpenCreate = false },
            )
        } else {
            // onSave clears the flag only from saveClient's completion callback, so a failed save
            // leaves the form open with state.notice. onExisting opens the client the dialog
            // points to and closes the dialog.
            StudioClientDialog(
                client = null,
                clients = book.clients,
                enabled = canWrite,
                onClose = { shouldOpenCreate = false },
                onSave = { client -> state.saveClient(client) { shouldOpenCreate = false } },
                onExisting = { client -> onClient(client.id); shouldOpenCreate = false },
                notice = state.notice,
            )
        }
    }
}

// The registry list: the overview of the segment, the clients/cars switch, the search with its
// add button, then the rows of the segment shown.
private fun buildClientList(
    showCars: Boolean,
    cars: List<StudioCar>,
    clients: List<StudioClient>,
    book: StudioBook,
    haptic: HapticFeedback,
    onSegment: (Boolean) -> Unit,
    queryState: MutableState<String>,
    shouldOpenCreateState: MutableState<Boolean>,
    canWrite: Boolean,
    onCar: (String) -> Unit,
    state: StudioWorkspaceState,
    orderCountsByCar: Map<String?, Int>,
    looksByCar: Map<String, Int>,
    ordersByClient: Map<String, List<StudioOrder>>,
    onClient: (String) -> Unit,
    carsByClient: Map<String, List<StudioCar>>,
    maxMoney: Long,
    scope: LazyListScope,
) = with(scope) {
    // The month is read when the item composes. The overviews are remembered on book and month, so
    // they recompute after either changes.
    item {
        val month = YearMonth.now()
        StudioCard {
            if (showCars) {
                val overview = remember(book, month) { studioCarsOverview(book, month) }
                LabeledText(R.string.sw_cars_total, overview.total.toString())
                LabeledText(R.string.sw_clients_new_month, overview.newThisMonth.toString())
                // Shows the share of cars with looks, and a dash when studioPercent returns null.
                val percent = studioPercent(overview.withLooks.toLong(), overview.total.toLong())
                LabeledText(R.string.sw_cars_with_looks, percent?.let { stringResource(R.string.sw_percent, it) } ?: "\u2014")
                // A book with no cars gets the empty message instead of the "withLooks of total"
                // detail.
                Text(
                    if (overview.total == 0) stringResource(R.string.sw_cars_overview_empty)
                    else stringResource(R.string.sw_cars_with_looks_detail, overview.withLooks, overview.total),
                )
            } else {
                val overview = remember(book, month) { studioClientsOverview(book, month) }
                LabeledText(R.string.sw_clients_total, overview.total.toString())
                LabeledText(R.string.sw_clients_new_month, overview.newThisMonth.toString())
                // The repeat-buyer share is taken over buyers, not over all clients, and falls
                // back to a dash when studioPercent gives null.
                val percent = studioPercent(overview.repeat.toLong(), overview.buyers.toLong())
                LabeledText(R.string.sw_clients_repeat, percent?.let { stringResource(R.string.sw_percent, it) } ?: "\u2014")
                // A book with no buyers shows the empty overview text, since there is nothing to
                // compare.
                Text(
                    if (overview.buyers == 0) stringResource(R.string.sw_clients_overview_empty)
                    else stringResource(R.string.sw_clients_repeat_detail, overview.repeat, overview.buyers),
                )
            }
        }
    }
    item {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
            // Tapping the chip that is already selected does nothing.
            FilterChip(
                selected = !showCars,
                onClick = {
                    if (showCars) {
                        // The haptic tick and the segment switch fire only when the chip changes
                        // the segment.
                        haptic.performHapticFeedback(HapticFeedbackType.SegmentTick)
                        onSegment(false)
                    }
                },
                label = { Text(stringResource(R.string.sw_clients_switch, book.clients.size)) },
                modifier = Modifier.heightIn(min = InUCarLayout.minimumTarget),
            )
            FilterChip(
                selected = showCars,
                onClick = {
                    if (!showCars) {
                        haptic.performHapticFeedback(HapticFeedbackType.SegmentTick)
                        onSegment(true)
                    }
                },
                label = { Text(stringResource(R.string.sw_cars_switch, book.cars.size)) },
                modifier = Modifier.heightIn(min = InUCarLayout.minimumTarget),
            )
        }
    }
    item {
        Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
            // The hint names clients or cars to match the segment. Typing writes straight into the
            // shared query state that the filters read.
            StudioSearchField(
                queryState.value,
                { queryState.value = it },
                if (showCars) R.string.sw_search_cars else R.string.sw_search_clients,
            )
            // In client mode the top add button is hidden while the book has no clients, because
            // the empty-state card below shows its own add button.
            if (showCars || book.clients.isNotEmpty()) {
                // The button only raises the shared flag. StudioClientsScreen reads that flag and
                // composes the matching dialog.
                InUCarButton(
                    stringResource(if (showCars) R.string.sw_new_car else R.string.sw_new_client),
                    { shouldOpenCreateState.value = true },
                    enabled = canWrite,
                )
            }
        }
    }
    if (showCars) {
        // The empty card tells an empty book apart from a search with no matches. It is placed
        // before the items call, which then declares zero items.
        if (cars.isEmpty()) item {
            StudioCard {
                InUCarState(
                    InUCarStateKind.Empty,
                    stringResource(if (book.cars.isEmpty()) R.string.sw_cars_empty else R.string.sw_cars_no_matches),
                )
            }
        }
        // The item key and content type are built from each car's id and a constant "car", so rows
        // keep their identity as filtering changes the list.
        items(cars.size, CarKeyAt({ it.id }, cars), CarContentTypeAt({ "car" }, cars)) { index ->
            StudioCarItem(index, cars, onCar, book, state, orderCountsByCar, looksByCar)
        }
    } else {
        if (clients.isEmpty()) item {
            StudioCard {
                InUCarState(
                    InUCarStateKind.Empty,
                    stringResource(if (book.clients.isEmpty()) R.string.sw_empty_clients else R.string.sw_no_clients_found),
                )
                // This add button appears only when the book has no clients, the same case in
                // which the top add button is hidden.
                if (book.clients.isEmpty()) {
                    InUCarButton(stringResource(R.string.sw_add_client), { shouldOpenCreateState.value = true }, enabled = canWrite)
                }
            }
        }
        // The row lambda is built once here, outside items. Each item then calls it with its
        // LazyItemScope receiver and index.
        val row = StudioClientItemContent(clients, ordersByClient, { onClient(it.id) }, carsByClient, maxMoney)
        items(clients.size, ClientKeyAt({ it.id }, clients), ClientContentTypeAt({ "client" }, clients)) { index ->
            row(this, index)
        }
    }
}

/**
 * Builds the display and spoken texts of a client's cars and a stats slot, then lets
 * StudioClientRegistryRowContent place them by the available width.
 */
@Composable
internal fun StudioClientRegistryRow(
    client: StudioClient,
    cars: List<StudioCar>,
    orders: Int,
    spend: Long,
) {
    val context = LocalContext.current
    // A blank title falls back to the generic car label. The plate is the formatted text, or null
    // when there is none.
    val carEntries = cars.map { car ->
        car.title.ifBlank { stringResource(R.string.sw_car) } to studioPlateText(car.plate)
    }
    val noCar = stringResource(R.string.sw_client_no_car)
    // Entries join with ", " and each title and plate with " · ", and a null plate is dropped. For
    // example, cars ("Camry", "А 123 ВС 77") and ("Car", null) give "Camry · А 123 ВС 77, Car". No
    // cars gives a blank string, so the no-car label is shown.
    val carsText = carEntries.joinToString { (title, plate) ->
        listOfNotNull(title, plate).joinToString(" \u00b7 ")
    }.ifBlank { noCar }
    // Spoken form of the cars, used for accessibility descriptions
    val plateSpeech = carEntries.map { (title, plate) ->
        listOfNotNull(title, plate?.let { studioSpokenPlate(it) }).joinToString(", ")
    }.joinToString().ifBlank { noCar }
    // Spend, order count and masked phone, aligned as the layout requests
    val stats: @Composable (Alignment.Horizontal) -> Unit = { alignment ->
        Column(horizontalAlignment = alignment) {
            // Spend of zero or less shows a dash in the secondary colour instead of an amount.
            Text(
                if (spend > 0L) context.rubles(spend) else "\u2014",
                color = if (spend > 0L) InUCarPalette.gold else InUCarPalette.secondaryText,
                style = InUCarType.dataMedium,
            )
            Text(studioOrdersCount(orders), color = InUCarPalette.gold, style = InUCarType.label)
            Text(
                studioMaskedPhone(client.phone),
                color = InUCarPalette.secondaryText,
                style = InUCarType.dataSmall,
            )
        }
    }
    // BoxWithConstraints supplies the maxWidth that the row content compares with the minimum
    // entry width to choose its layout.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        StudioClientRegistryRowContent(client, stats, plateSpeech, carsText)
    }
}

// Registry row content: an avatar beside the client's name and a description, moving the extra
// content slot under the text when the row is narrow or the font scale is large.
@Composable private fun BoxWithConstraintsScope.StudioClientRegistryRowContent(client:StudioClient,content:@Composable (Alignment.Horizontal)->Unit,description:String,text:String){val large=maxWidth<InUCarLayout.entryMinimumWidth||LocalDensity.current.fontScale>=InUCarLayout.verticalFontScale;Row(horizontalArrangement=Arrangement.spacedBy(InUCarSpacing.m),verticalAlignment=Alignment.CenterVertically){StudioClientAvatar(client.name,52.dp);Column(Modifier.weight(1f),verticalArrangement=Arrangement.spacedBy(InUCarSpacing.xs)){Text(client.name,style=InUCarType.heading);Text(text,Modifier.clearAndSetSemantics{contentDescription=description},maxLines=if(large)Int.MAX_VALUE else 2,overflow=TextOverflow.Ellipsis,style=InUCarType.support,color=InUCarPalette.secondaryText);if(large)content(Alignment.Start)};if(!large)content(Alignment.End)}}

// Car registry row: the car's photo or icon, its title, plate, owner and looks/orders counts.
// With a large font scale the thumbnail is stacked above the details instead of beside them.
@Composable
internal fun StudioCarRegistryRow(car: StudioCar, owner: String?, photo: File?, orders: Int, looks: Int) {
    val shape = RoundedCornerShape(InUCarRadius.control)
    // At or above the vertical font scale, the card stacks the thumbnail over the details and
    // makes the thumbnail slightly larger.
    val accessibleLayout = LocalDensity.current.fontScale >= InUCarLayout.verticalFontScale
    // The thumbnail is 80×64 dp normally and 92×68 dp in the stacked layout. It is hidden from
    // accessibility because the details carry all the text.
    val thumb: @Composable () -> Unit = {
        Box(
            Modifier.width(if (accessibleLayout) 92.dp else 80.dp).height(if (accessibleLayout) 68.dp else 64.dp)
                .clip(shape).background(InUCarPalette.raised).border(1.dp, InUCarPalette.border, shape)
                .clearAndSetSemantics { hideFromAccessibility() },
            contentAlignment = Alignment.Center,
        ) {
            // A car with no photo file gets the vehicle icon instead.
            if (photo == null) {
                Icon(painterResource(R.drawable.ic_vehicle), null, Modifier.size(InUCarSpacing.xxxl), tint = InUCarPalette.goldLight)
            } else {
                StudioCarPhoto(photo, Modifier.fillMaxSize(), ContentScale.Crop)
            }
        }
    }
    val details: @Composable () -> Unit = {
        Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs)) {
            Text(studioCarTitle(car), style = InUCarType.heading)
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
                verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs),
            ) {
                StudioPlate(car.plate)
                // The owner's name is left out when it is null or blank, so only the plate remains
                // in the row.
                if (!owner.isNullOrBlank()) Text(
                    owner,
                    Modifier.align(Alignment.CenterVertically),
                    color = InUCarPalette.secondaryText,
                    style = InUCarType.support,
                )
            }
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
                verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs),
            ) {
                // Zero looks uses a dedicated string instead of the plural. The pill is accented
                // only when at least one look exists.
                StudioCarCount(
                    if (looks == 0) stringResource(R.string.sw_car_no_looks)
                    else pluralStringResource(R.plurals.w3_orders_car_looks_count, looks, looks),
                    looks > 0,
                )
                StudioCarCount(studioOrdersCount(orders), orders > 0)
            }
        }
    }
    // This applies the layout choice made above: stacked in a Column for large fonts, side by side
    // in a Row otherwise.
    if (accessibleLayout) {
        Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
            thumb()
            details()
        }
    } else {
        Row(
            horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            thumb()
            // weight(1f) gives the details all the width the fixed-size thumbnail leaves.
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { details() }
        }
    }
}

/**
 * A word starts with a letter or digit and goes on through letters, digits and combining marks, so
 * hyphens and spaces split it. For example, "Анна-Мария" gives "Анна" and "Мария".
 */
private val studioNameWord = Regex("""[\p{L}\p{N}][\p{L}\p{N}\p{M}]*""")

// Слова, не являющиеся именем/фамилией (юридические формы):
// исключаются из инициалов, чтобы не попасть в них вместо фамилии
// (например, "ООО Ромашка" → "Р", а не "ОР").
private val studioLegalForms = setOf(
    "ООО", "ОАО", "ЗАО", "ПАО", "АО", "ИП", "НКО",
)

/**
 * Takes the first two words that are not legal forms and uppercases the first character of each
 * for the locale, falling back to "?" when nothing is left. For example, "Иван Петров" gives "ИП",
 * "ип Иванов" gives "И" (the form is compared uppercased), and "" gives "?".
 */
fun studioClientInitials(name: String, locale: Locale): String =
    studioNameWord.findAll(name)
        .map { it.value }
        .filter { it.uppercase() !in studioLegalForms }
        .take(2)
        .joinToString(separator = "") { word ->
            val break_ = BreakIterator.getCharacterInstance(locale).apply { setText(word) }
            // A character BreakIterator cuts the first user-perceived character, so a letter
            // followed by a combining mark stays whole. first() is 0 and next() is the end of that
            // character.
            word.substring(
                break_.first(),
                break_.next(),
            ).uppercase(locale)
        }
        .ifBlank { "?" }

@Composable
fun StudioClientAvatar(name: String, size: Dp) {
    // Initials are uppercased with the device's first locale, which matters for letters whose
    // uppercase differs by language.
    val locale = LocalContext.current.resources.configuration.locales[0]
    // The circle is hidden from accessibility because the name is shown in text beside it.
    Box(
        modifier = Modifier
            .size(size)
            .background(InUCarPalette.gold.copy(alpha = 0.12f), CircleShape)
            .border(1.dp, InUCarPalette.separator, CircleShape)
            .clearAndSetSemantics { hideFromAccessibility() },
        contentAlignment = Alignment.Center,
    ) {
        // maxLines = 1 keeps the two initials on one line inside the circle.
        Text(
            text = studioClientInitials(name, locale),
            color = InUCarPalette.goldLight,
            maxLines = 1,
            style = InUCarType.heading,
        )
    }
}

@Composable
private fun StudioCarCount(text: String, hasItems: Boolean) {
    // A rounded pill that is gold-tinted when the count is above zero and neutral otherwise.
    Text(
        text = text,
        modifier = Modifier
            .background(
                if (hasItems) InUCarPalette.gold.copy(alpha = 0.13f) else InUCarPalette.raised,
                CircleShape,
            )
            .padding(horizontal = InUCarSpacing.s, vertical = InUCarSpacing.xs),
        color = if (hasItems) InUCarPalette.goldLight else InUCarPalette.secondaryText,
        style = InUCarType.label,
    )
}

/**
 * Zero uses its own string. Other counts pass the count both as the plural selector and as the
 * format argument.
 */
@Composable
private fun studioOrdersCount(count: Int): String =
    if (count == 0) stringResource(R.string.sw_no_car_orders)
    else pluralStringResource(R.plurals.sw_client_orders_count, count, count)

/**
 * Returns null when the normalized plate is null. A plate matching the Russian pattern gets spaces
 * between its groups, for example "А123ВС777" becomes "А 123 ВС 777". Any other plate is returned
 * unchanged.
 */
fun studioPlateText(raw: String?): String? {
    val plate = studioNormalizePlate(raw) ?: return null
    return plate.replace(studioRussianPlate, "$1 $2 $3 $4")
}

/**
 * Whitespace is dropped and every character is separated by a space, so "А 123 ВС 77" becomes "А 1
 * 2 3 В С 7 7" and is read one character at a time.
 */
fun studioPlateSpokenCharacters(plate: String): String =
    plate.filterNot(Char::isWhitespace).toCharArray().joinToString(" ")

@Composable
private fun studioSpokenPlate(plate: String): String =
    stringResource(R.string.w3_orders_plate_spoken, studioPlateSpokenCharacters(plate))

@Composable
private fun StudioPlate(raw: String?) {
    // Nothing is drawn when there is no plate text.
    val plate = studioPlateText(raw) ?: return
    val spokenPlate = studioSpokenPlate(plate)
    // The visible spaced plate is replaced in semantics by the spoken form, so screen readers do
    // not read the number as a whole figure.
    Text(
        text = plate,
        modifier = Modifier
            .clearAndSetSemantics { contentDescription = spokenPlate }
            .background(
                InUCarPalette.primaryText,
                RoundedCornerShape(InUCarRadius.small),
            )
            .padding(horizontal = InUCarSpacing.s, vertical = InUCarSpacing.xs),
        color = InUCarPalette.onAccent,
        style = InUCarType.dataMedium.copy(fontWeight = FontWeight.Bold),
    )
}

/**
 * Client page: actions, issued and car counts, monthly history, cars and orders of one client,
 * plus the edit and add-car dialogs.
 */
@Composable
fun StudioClientScreen(
    book: StudioBook,
    state: StudioWorkspaceState,
    id: String,
    onNew: () -> Unit,
    onOrder: (String) -> Unit,
    onCar: (String) -> Unit,
    onDeleted: () -> Unit,
) {
    // An unknown id composes nothing, for example after the client has been deleted from the book.
    val client = book.client(id) ?: return
    val context = LocalContext.current
    // Actions need an editable workspace that is not busy, and every button in the action row uses
    // this flag.
    val editable = state.editable && !state.busy
    var showClientEdit by rememberSaveable { mutableStateOf(false) }
    var showCarEdit by rememberSaveable { mutableStateOf(false) }
    // Orders match the client id case-insensitively and are listed by descending number, newest
    // first when numbers grow.
    val clientOrders = remember(book.orders, id) {
        book.orders.filter { it.clientID.equals(id, true) }.sortedByDescending { it.number }
    }
    val clientCars = remember(book.cars, id) { book.carsFor(id) }
    val month = YearMonth.now()
    // History is built from an empty book that holds only this client's orders.
    val history = remember(clientOrders, month) {
        // Remembered on the orders and the month, so the history is rebuilt when either changes.
        studioHomeHistory(StudioBook.empty().copy(orders = clientOrders), month)
    }
    // Only orders whose status is issued are counted in the "Выдано" metric.
    val issuedCount = clientOrders.count { it.status == StudioOrderStatus.issued }
    StudioOrderPage {
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            TextButton(onClick = onNew, enabled = editable) { Text("Новый заказ") }
            TextButton(onClick = { showCarEdit = true }, enabled = editable) { Text("Добавить авто") }
            IconButton(onClick = { showClientEdit = true }, enabled = editable) {
                Icon(Icons.Default.Edit, "Редактировать клиента")
            }
            // onDeleted is passed through to removeClient, so navigation away happens from the
            // workspace's callback.
            TextButton(
                onClick = { removeClientAction(state, client, onDeleted) },
                enabled = editable,
            ) { Text("Удалить клиента") }
        }
        StudioMetric("Выдано", "заказов клиента", "$issuedCount")
        StudioMetric("Авто", "профили без дублей", "${clientCars.size}")
        StudioHistoryRows(history)
        Text("Авто")
        if (clientCars.isEmpty()) {
            Text("Автомобили клиента не заведены.")
        } else {
            clientCars.forEach { car -> StudioCarRow(car) { onCar(car.id) } }
        }
        Text("Заказы")
        if (clientOrders.isEmpty()) {
            Text("У клиента ещё нет заказов в расшаренной папке.")
        } else {
            clientOrders.forEach { order ->
                StudioOrderRow(order, onClick = { onOrder(order.id) })
            }
        }
    }
    if (showClientEdit) {
        StudioClientDialog(
            client,
            book.clients,
            editable,
            { showClientEdit = false },
            { showClientEdit = false },
            { changed ->
                state.saveClient(changed) {}
                showClientEdit = false
            },
            state.notice,
        )
    }
    // fixedOwnerId ties the new car to this client. The dialog closes both on close and after a
    // save.
    if (showCarEdit) {
        StudioCarDialog(
            car = null,
            fixedOwnerId = id,
            book = book,
            state = state,
            onClose = { showCarEdit = false },
            onSaved = { showCarEdit = false },
        )
    }
}

// A figure of the client page: the value, its title and what it counts.
@Composable
private fun StudioMetric(title: String, caption: String, value: String) {
    // Merging descendants makes value, title and caption one accessibility node read together.
    Column(Modifier.semantics(mergeDescendants = true) {}) {
        Text(value, color = InUCarPalette.gold, style = InUCarType.dataLarge)
        Text(title, style = InUCarType.heading)
        Text(caption, color = InUCarPalette.secondaryText, style = InUCarType.support)
    }
}

// The client's order totals of the last months, oldest first.
@Composable
private fun StudioHistoryRows(history: List<StudioHomeMonthPoint>) {
    val context = LocalContext.current
    val locale = context.resources.configuration.locales[0]
    // Each month point becomes one merged row: the localized month name, then the order total in
    // rubles.
    history.forEach { point ->
        Row(Modifier.fillMaxWidth().semantics(mergeDescendants = true) {}) {
            Text(studioMonthName(point.month, locale), Modifier.weight(1f), color = InUCarPalette.secondaryText, style = InUCarType.support)
            Text(context.rubles(point.orderRubles), style = InUCarType.dataSmall)
        }
    }
}

@Composable
private fun StudioCarRow(car: StudioCar, onClick: () -> Unit) {
    // A tappable tile with the car's title, with the year when known, and its plate, if any.
    StudioOrderTile(onClick) {
        Text(studioCarTitle(car), style = InUCarType.heading)
        StudioPlate(car.plate)
    }
}

/**
 * Client summary page built from lists the caller has already prepared. Its dialogs are driven by
 * the MutableState flags passed in, and deletion calls back through onDeleteClient.
 */
@Composable
internal fun StudioClientOrderPage(
    book: StudioBook, workspace: StudioWorkspaceState,
    client: StudioClient, cars: List<StudioCar>,
    orders: List<StudioOrder>, issuedCount: Int,
    monthly: List<StudioOrder>, context: Context,
    enabled: Boolean, addCarDialog: MutableState<Boolean>,
    carPicker: MutableState<Boolean>,
    onCreateOrder: () -> Unit,
    onDeleteClient: () -> Unit, onCarClick: (StudioCar) -> Unit,
    onOrderClick: (String) -> Unit,
) {
    StudioCard {
        Row(
            horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            StudioClientAvatar(client.name, 64.dp)
            Column(Modifier.weight(1f)) {
                Text(client.name, style = InUCarType.title)
                // The organization is shown under the name when it is not blank. Otherwise the
                // order count is shown there.
                Text(
                    client.organization
                        ?.takeIf { it.isNotBlank() }
                        ?: studioOrdersCount(orders.size),
                    color = InUCarPalette.secondaryText,
                    style = InUCarType.support,
                )
            }
        }
        // Share of issued orders: for example, 3 issued of 4 orders passes (3, 4) to
        // studioPercent. A null result, which includes the no-orders case, becomes a dash.
        val average = studioPercent(issuedCount.toLong(), orders.size.toLong())?.let {
            stringResource(R.string.sw_percent, it)
        } ?: "—"
        // With no orders the caption is the generic issued label. Otherwise it reads "issued of
        // total", with both numbers as strings.
        val issued = if (orders.isEmpty()) {
            stringResource(R.string.sw_home_issued)
        } else {
            stringResource(R.string.w3_orders_client_issued_count, issuedCount.toString(), orders.size.toString())
        }
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.xxl),
                verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
            ) {
                StudioClientSummaryRow(context, orders, average, issued, issuedCount)
            }
        StudioHeading(R.string.w3_orders_client_by_month)
        // The chart history is built from an empty book holding only the monthly orders, for the
        // current month.
        StudioHomeHistoryChart(studioHomeHistory(StudioBook.empty().copy(orders = monthly), YearMonth.now()), finance = false)
    }

    StudioCard {
        // The card's edit button writes true into the carPicker state passed in as editing.
        StudioClientCardContent(
            client = client,
            editing = carPicker,
            canEdit = enabled,
            context = context,
        )
    }

    InUCarButton(
        stringResource(R.string.sw_car_create_order),
        onCreateOrder,
        enabled = enabled,
    )
    // Opens the add-car dialog
    InUCarButton(
        stringResource(R.string.sw_add_car),
        remember(addCarDialog) { { addCarDialog.value = true } },
        style = InUCarButtonStyle.Secondary,
        enabled = enabled,
    )

    StudioCard {
        Text(
            if (cars.isEmpty()) stringResource(R.string.sw_cars)
            else stringResource(R.string.sw_cars_switch, cars.size),
            style = InUCarType.heading,
        )
        if (cars.isEmpty()) {
            InUCarState(
                InUCarStateKind.Empty,
                stringResource(R.string.sw_client_no_car),
            )
        }
        // Each tile's click lambda is remembered on the callback and the car, so it keeps the same
        // instance across recompositions.
        cars.forEach { car ->
            StudioOrderTile(
                onClick = remember(onCarClick, car) { { onCarClick(car) } },
            ) {
                Text(studioCarTitle(car), style = InUCarType.heading)
                StudioPlate(car.plate)
            }
        }
    }

    // The order history card lists all of the client's orders and passes the tapped order's id to
    // onOrderClick.
    StudioOrderHistory(books = book, orders = orders, onOpenOrder = onOrderClick)

    StudioDeleteButton(
        R.string.sw_client_delete,
        stringResource(R.string.sw_client_delete_title),
        enabled,
    ) {
        // Deletion goes through removeClientAction, so onDeleteClient is called only once the
        // client is removed.
        removeClientAction(workspace, client, onDeleteClient)
    }
}

// Summary row of the studio client screen: the order total and count on one side,
// a progress ring with its label and caption on the other.
@Composable
private fun FlowRowScope.StudioClientSummaryRow(
    context: Context,
    orders: List<StudioOrder>,
    progressText: String,
    progressCaption: String,
    completedCount: Int,
) {
    // Totals are summed as Long, so many large orders do not overflow an Int.
    Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs)) {
        Text(
            stringResource(R.string.sw_car_order_sum),
            color = InUCarPalette.secondaryText,
            style = InUCarType.support,
        )
        Text(
            context.rubles(orders.sumOf { it.totalRubles.toLong() }),
            color = InUCarPalette.gold,
            style = InUCarType.dataLarge,
        )
        Text(
            studioOrdersCount(orders.size),
            color = InUCarPalette.secondaryText,
            style = InUCarType.label,
        )
    }
    Column(
        modifier = Modifier.semantics(mergeDescendants = true) {},
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs),
    ) {
        // With large font scales the label doesn't fit inside the ring, so it goes below it.
        val largeFont = LocalDensity.current.fontScale >= InUCarLayout.verticalFontScale
        // The ring is 72 dp. With a normal font the percent sits inside it. With a large font it
        // moves below the ring.
        Box(modifier = Modifier.size(72.dp), contentAlignment = Alignment.Center) {
            // The fraction is issued over all orders, for example 3 of 4 gives 0.75. An empty list
            // gives 0 instead of dividing by zero.
            CircularProgressIndicator(
                progress = {
                    if (orders.isEmpty()) 0f else completedCount.toFloat() / orders.size
                },
                modifier = Modifier
                    .fillMaxSize()
                    .clearAndSetSemantics { hideFromAccessibility() },
                color = InUCarPalette.gold,
                strokeWidth = InUCarSpacing.s,
                trackColor = InUCarPalette.separator,
            )
            if (!largeFont) {
                Text(progressText, style = InUCarType.dataMedium)
            }
        }
        if (largeFont) {
            Text(progressText, style = InUCarType.dataMedium)
        }
        Text(progressCaption, color = InUCarPalette.secondaryText, style = InUCarType.label)
    }
}

@Composable
private fun ColumnScope.StudioClientCardContent(
    client: StudioClient,
    editing: MutableState<Boolean>,
    canEdit: Boolean,
    context: Context,
) {
    // Phone and call button appear only for a non-blank phone. Tapping the button hands the number
    // to dialStudio.
    client.phone.takeIf { it.isNotBlank() }?.let { phone ->
        LabeledText(R.string.sw_phone, phone)
        InUCarButton(
            stringResource(R.string.sw_call),
            onClick = { dialStudio(context, phone) },
            style = InUCarButtonStyle.Text,
        )
    }
    // Organization and INN rows are skipped when null or blank.
    client.organization?.takeIf { it.isNotBlank() }?.let { LabeledText(R.string.sw_organization, it) }
    client.inn?.takeIf { it.isNotBlank() }?.let { LabeledText(R.string.sw_inn, it) }
    // The note row is shown only when the comment is neither null nor blank.
    if (client.comment.isNullOrBlank().not()) LabeledText(R.string.sw_client_note, client.comment)
    InUCarButton(
        stringResource(R.string.sw_client_edit),
        onClick = { setClientEditVisible(editing, true) },
        enabled = canEdit,
        style = InUCarButtonStyle.Text,
    )
}

/**
 * Sets the shared dialog flag. Any composable reading it recomposes to show or hide the edit
 * dialog.
 */
private fun setClientEditVisible(state: MutableState<Boolean>, visible: Boolean) { state.value = visible }

/**
 * Passes the car's id to the selection callback.
 */
private fun carSelected(onCarSelected: (String) -> Unit, car: StudioCar) {
    onCarSelected(car.id)
}

/**
 * The removal runs in the workspace, and onDone is given to it as the completion callback.
 */
private fun removeClientAction(state: StudioWorkspaceState, client: StudioClient, onDone: () -> Unit) {
    state.removeClient(client.id, onDone)
}

private fun saveClientAction(
    state: StudioWorkspaceState,
    editing: MutableState<Boolean>,
    changed: StudioClient,
) {
    // The editing flag is cleared only from saveClient's completion callback, so the form stays
    // open until the save reports back.
    state.saveClient(changed) { setClientEditVisible(editing, false) }
}

// Falls back to the generic car label for a blank title and appends the year when it is known.
@Composable
private fun studioCarTitle(car: StudioCar): String = (car.title.takeIf { it.isNotBlank() } ?: stringResource(R.string.sw_car))
    .let { base -> car.year?.let { stringResource(R.string.sw_car_title_year, base, it) } ?: base }

/**
 * Car page: photo, figures, owner link, details, actions, looks and order history. A selected look
 * replaces the page with its detail view.
 */
@Composable
fun StudioCarScreen(
    workspace: StudioWorkspaceState,
    clientId: String,
    carId: String,
    onLook: (String) -> Unit,
    onOrder: (String, String) -> Unit,
    onTryOn: ((String, String) -> Unit)?,
    onOwnerClick: (String) -> Unit,
    onHistory: (String) -> Unit,
    onDeleted: () -> Unit,
) {
    // The owner may be missing. The page still shows, without the owner button and with order
    // creation disabled.
    val client = workspace.book?.clients?.firstOrNull { it.id == clientId }
    val car = workspace.book?.cars?.firstOrNull { it.id == carId }
    // A car id that is not in the book shows the not-found state instead of the page.
    if (car == null) {
        StudioRecordNotFound()
        return
    }
    val book = workspace.book ?: return
    // Looks and orders match the car id case-insensitively.
    val looks = book.looks.filter { it.carID.equals(car.id, true) }
    val orders = book.orders.filter { it.carID.equals(car.id, true) }
    // For totals 1500 and 2500 the sum is 4000. A sum of 0 shows "—" instead of an amount.
    val orderSum = orders.sumOf { it.totalRubles }
    val context = LocalContext.current
    // Менять автомобиль, примерять образы и удалять его можно только с правом редактирования.
    val canEdit = workspace.editable && !workspace.busy
    // Plain remembered screen state, not saved across process death. Editing opens the car dialog
    // over the page.
    var editing by remember { mutableStateOf(false) }
    var selectedLook by remember { mutableStateOf<String?>(null) }
    // Binds the current client and car ids into a no-argument action. It is null when no try-on
    // callback was given, which hides the try-on buttons.
    val tryOn: (() -> Unit)? = onTryOn?.let { open -> { open(clientId, carId) } }

    if (editing) {
        // The form closes only from the save's callback. Otherwise it stays open with the notice
        // shown.
        StudioCarDialog(car, null, book, workspace, { editing = false }) { editing = false }
    }

    // Copied into a local val so the null check smart-casts. While a look is selected, the detail
    // is composed and the function returns before the page.
    val lookId = selectedLook
    if (lookId != null) {
        StudioLookDetail(
            workspace = workspace,
            lookId = lookId,
            onBack = { selectedLook = null },
            onApplyToCar = tryOn,
            onSelect = { selectedLook = it },
            emptyTitle = stringResource(R.string.sw_car_no_looks),
        )
        return
    }

    StudioOrderPage {
        StudioCard {
            // studioAttachment resolves the stored file name to the file shown, cropped to fill
            // the 220 dp banner.
            StudioCarPhoto(
                file = workspace.studioAttachment(car.photoFileName),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(220.dp),
                contentScale = ContentScale.Crop,
            )
        }

        StudioCard {
            Text(text = studioCarTitle(car), style = InUCarType.title)
            StudioPlate(car.plate)
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.l),
                verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
            ) {
                // The looks figure is accented only when the car has at least one look.
                StudioCarFigure(R.string.sw_car_looks, looks.size.toString(), looks.isNotEmpty())
                StudioCarFigure(R.string.sw_car_orders, orders.size.toString())
                // For totals 1500 and 2500 this shows 4000 in rubles. A zero sum shows a dash and
                // no accent.
                StudioCarFigure(
                    R.string.sw_car_order_sum,
                    if (orderSum > 0) context.rubles(orderSum) else "—",
                    orderSum > 0,
                )
            }

            // The owner button appears only when the client was found, and opens that client's
            // page.
            if (client != null) {
                InUCarButton(
                    text = stringResource(R.string.sw_car_owner_label, client.name),
                    onClick = { onOwnerClick(clientId) },
                    style = InUCarButtonStyle.Text,
                )
            }
            // VIN and colour rows are skipped when blank, and mileage when it is null.
            if (car.vin.isNotBlank()) LabeledText(R.string.sw_vin, car.vin)
            car.mileageKm?.let {
                LabeledText(R.string.sw_car_mileage, stringResource(R.string.sw_car_mileage_km, it))
            }
            if (car.color.isNotBlank()) LabeledText(R.string.sw_color, car.color)
            InUCarButton(
                text = stringResource(R.string.sw_client_edit),
                onClick = { editing = true },
                enabled = canEdit,
                style = InUCarButtonStyle.Text,
            )
        }

        // Заказ создаётся только для автомобиля с владельцем.
        InUCarButton(
            text = stringResource(R.string.sw_car_create_order),
            onClick = { onOrder(clientId, carId) },
            enabled = client != null && canEdit,
        )
        // The try-on button is composed only when a try-on action exists, and is enabled under the
        // same rule as editing.
        if (tryOn != null) {
            InUCarButton(
                text = stringResource(R.string.sw_car_try_on),
                onClick = tryOn,
                style = InUCarButtonStyle.Secondary,
                enabled = canEdit,
            )
        }

        StudioCard {
            Text(
                text = if (looks.isEmpty()) stringResource(R.string.sw_car_looks_title)
                else stringResource(R.string.sw_car_looks_title_count, looks.size),
                style = InUCarType.heading,
            )
            if (looks.isEmpty()) {
                InUCarState(kind = InUCarStateKind.Empty, title = stringResource(R.string.sw_car_no_looks))
            }
            // Each look is a tile whose tap selects it, which switches the screen to
            // StudioLookDetail.
            looks.forEach { look ->
                val imagePath = workspace.studioAttachment(look.imageFileName)
                StudioOrderTile(onClick = { selectedLook = look.id }) {
                    InUCarThumbnailRow(
                        title = studioStamp(look.createdAt),
                        thumbnail = {
                            StudioCarPhoto(
                                file = imagePath,
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Crop,
                            )
                        },
                    )
                }
                // «Поделиться» есть только у образа с сохранённым снимком; пока идёт работа, кнопка неактивна.
                if (imagePath != null) {
                    // Shares the look's image file, with the context used for the share.
                    InUCarButton(
                        text = stringResource(R.string.sw_share),
                        onClick = { workspace.shareLook(look, imagePath, context) },
                        style = InUCarButtonStyle.Text,
                        enabled = !workspace.busy,
                    )
                }
            }
        }

        // Lists this car's orders. Tapping one passes its id to onHistory.
        StudioOrderHistory(book, orders, onHistory)
        // The delete button goes through the removeCar extension, and onDeleted is passed as the
        // workspace's completion callback.
        StudioDeleteButton(
            R.string.sw_car_delete,
            stringResource(R.string.sw_car_delete_title),
            canEdit,
            onDelete = { car.removeCar(workspace, onDeleted) },
        )
    }
}

// One look of a car: its picture and date, the other looks of the car to switch to, and the
// try-on of the car when offered.
@Composable
private fun StudioLookDetail(
    workspace: StudioWorkspaceState,
    lookId: String,
    onBack: () -> Unit,
    onApplyToCar: (() -> Unit)?,
    onSelect: (String) -> Unit,
    emptyTitle: String,
) {
    // Looks are read from the workspace's book and are empty when there is no book, which leads to
    // the empty state below.
    val looks = workspace.book?.looks.orEmpty()
    val look = looks.firstOrNull { it.id == lookId }
    // While the detail is shown, system back clears the selection and returns to the car page.
    BackHandler(onBack = onBack)
    StudioOrderPage {
        InUCarButton(stringResource(R.string.back), onBack, style = InUCarButtonStyle.Text)
        // A look id that is no longer in the book shows the empty title after the back button, and
        // stops composing the page.
        if (look == null) {
            InUCarState(InUCarStateKind.Empty, emptyTitle)
            return@StudioOrderPage
        }
        StudioCard {
            CarPhotoSlot(workspace, look)
            Text(studioStamp(look.createdAt), color = InUCarPalette.secondaryText, style = InUCarType.support)
        }
        if (onApplyToCar != null) {
            // The try-on button needs an editable workspace that is not busy.
            InUCarButton(stringResource(R.string.sw_car_try_on), onApplyToCar, style = InUCarButtonStyle.Secondary, enabled = workspace.editable && !workspace.busy)
        }
        // Other looks of the same car, excluding the current one. Tapping a tile calls onSelect,
        // which swaps the shown look in place.
        val others = looks.filter { it.carID == look.carID && it.id != look.id }
        others.forEach { other ->
            StudioOrderTile(onClick = { onSelect(other.id) }) {
                InUCarThumbnailRow(
                    title = studioStamp(other.createdAt),
                    thumbnail = {
                        StudioCarPhoto(workspace.studioAttachment(other.imageFileName), Modifier.fillMaxSize(), ContentScale.Crop)
                    },
                )
            }
        }
    }
}

@Composable
private fun StudioRecordNotFound() {
    // A page with only the empty state, used when the requested record is not in the book.
    StudioOrderPage { InUCarState(InUCarStateKind.Empty, stringResource(R.string.sw_record_not_found)) }
}

@Composable
private fun CarPhotoSlot(state: StudioWorkspaceState, look: StudioLook) {
    // Shows the look's image full width at 300 dp high.
    StudioCarPhoto(
        file = state.studioAttachment(look.imageFileName),
        modifier = Modifier
            .fillMaxWidth()
            .height(300.dp),
    )
}

@Composable
private fun StudioCarFigure(labelRes: Int, value: String, accent: Boolean = false) {
    // Merging makes the value and its label one accessibility node.
    Column(
        modifier = Modifier.semantics(mergeDescendants = true) {}
    ) {
        Text(
            text = value,
            color = if (accent) InUCarPalette.gold else InUCarPalette.primaryText,
            style = InUCarType.dataMedium,
        )
        Text(
            text = stringResource(labelRes),
            color = InUCarPalette.secondaryText,
            style = InUCarType.label,
        )
    }
}

@Composable
private fun StudioOrderHistory(
    books: StudioBook,
    orders: List<StudioOrder>,
    onOpenOrder: (String) -> Unit,
) {
    // Wraps the order history in a card so the content can use its ColumnScope.
    StudioCard {
        OrderHistoryContent(orders, books, onOpenOrder)
    }
}

@Composable
private fun ColumnScope.OrderHistoryContent(
    orders: List<StudioOrder>,
    books: StudioBook,
    onOpenOrder: (String) -> Unit,
) {
    // The heading carries the count only when there are orders.
    val title =
        if (orders.isEmpty()) {
            stringResource(R.string.sw_car_orders_title)
        } else {
            stringResource(R.string.sw_car_orders_title_count, orders.size)
        }
    Text(
        text = title,
        style = InUCarType.heading,
    )
    if (orders.isEmpty()) {
        InUCarState(
            InUCarStateKind.Empty,
            stringResource(R.string.sw_no_car_orders),
        )
    }
    // Each order card opens its order through onOpenOrder with the order's id.
    orders.forEach { order ->
        StudioOrderCard(books, order, onOpenOrder = { onOpenOrder(order.id) })
    }
}

// Действия экрана машины: выбор клиента, выбор и удаление машины.

private fun StudioClient.selectClient(
    onClientSelected: (String) -> Unit,
) {
    // Passes this client's id to the callback.
    onClientSelected(id)
}

private fun StudioCar.selectCar(
    client: StudioClient?,
    onCarSelected: (String, String) -> Unit,
) {
    // The callback fires only when an owner is given. It receives the owner's id, then the car's
    // id.
    client?.let { onCarSelected(it.id, id) }
}

private fun StudioCar.removeCar(
    books: StudioWorkspaceState,
    onCarRemoved: () -> Unit,
) {
    // Removes this car by id through the workspace, which calls onCarRemoved when done.
    books.removeCar(id, onCarRemoved)
}

/**
 * Matches a whole plate: one letter from the fixed Cyrillic set, three digits, two letters from
 * the same set, then a two- or three-digit region. The four groups become $1 to $4 in
 * studioPlateText.
 */
private val studioRussianPlate = Regex("^([АВЕКМНОРСТУХ])(\\p{Nd}{3})([АВЕКМНОРСТУХ]{2})(\\p{Nd}{2,3})$")

