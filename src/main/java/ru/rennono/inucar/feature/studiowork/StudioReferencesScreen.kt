/*
 * Renders a studio's reference data: the catalogue of priced services, the income and expense
 * articles with their shares of the current month, the dialogs that edit both, and a picker that
 * turns a service into an order line. StudioReferencesScreen keeps two saveable values, whether
 * the articles tab is shown and the id of the service being edited. It shows either
 * StudioArticlesScreen or the sorted service rows, and a non-null edited id opens
 * StudioServiceEditor. Changes go through StudioWorkspaceState calls such as saveService,
 * removeService, saveArticle and archiveArticle, which take a callback that closes the open
 * dialog. Prices are whole rubles, formatted with the locale that the app language picks.
 */
package ru.rennono.inucar.feature.studiowork

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import java.text.NumberFormat
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.studios.StudioHeading
import ru.rennono.inucar.feature.account.AppLanguage
import ru.rennono.inucar.ui.design.InUCarButton
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import ru.rennono.inucar.ui.design.InUCarSpacing
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarType
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Switch
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.input.KeyboardType
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateKind
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.Button
import androidx.compose.material3.Divider
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.unit.dp
import java.time.YearMonth
import java.util.Locale
import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.heightIn
import androidx.compose.ui.semantics.Role
import ru.rennono.inucar.ui.design.InUCarLayout
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog

/**
 * Maps each service group to the string resource of its label. The when is an expression over the
 * enum, so a new group needs a branch here before this compiles.
 */
fun StudioServiceGroup.label(): Int = when (this) {
    StudioServiceGroup.filmParts -> R.string.sw_service_group_parts
    StudioServiceGroup.bodyProtection -> R.string.sw_service_group_body
    StudioServiceGroup.ceramicPolish -> R.string.sw_service_group_polish
    StudioServiceGroup.glass -> R.string.sw_service_group_glass
    StudioServiceGroup.interior -> R.string.sw_service_group_interior
    StudioServiceGroup.other -> R.string.sw_service_group_other
}

/**
 * Builds the price text of a service. A price is formatted into the rubles string, which is
 * wrapped in the from-price string when isFromPrice is set. A null price gives the without-price
 * string instead. For example, 1500 with isFromPrice gives the from-price template around the
 * rubles text of the grouped number.
 */
@Composable
private fun studioPriceLabel(service: StudioService): String =
    service.priceRubles?.let { amount ->
        val base = stringResource(R.string.sw_rubles, studioServiceAmount(amount))
        if (service.isFromPrice) stringResource(R.string.sw_service_from_price, base) else base
    } ?: stringResource(R.string.sw_service_without_price)

/**
 * Formats a whole amount with digit grouping in the locale chosen for the current configuration.
 * The NumberFormat is remembered per locale, so it is rebuilt only when that locale changes.
 */
@Composable
private fun studioServiceAmount(amount: Long): String {
    val locale = AppLanguage.forConfiguration(LocalConfiguration.current).formatLocale
    return remember(locale) { NumberFormat.getIntegerInstance(locale) }.format(amount)
}

/**
 * The tab bar appears only when the tier has finance. effectiveShowArticles ignores a saved
 * articles choice without finance, so such a tier lands on services. Both add buttons set the
 * edited id to an empty string, which no service matches, so the editor opens for a new service.
 */
@Composable
fun StudioReferencesScreen(
    book: StudioBook,
    tier: StudioTier,
    state: StudioWorkspaceState,
    showArticlesInitially: Boolean = false,
) {
    // Saved across recreation. showArticlesInitially only seeds the first value, and later changes
    // of that parameter are ignored.
    var showArticles by rememberSaveable { mutableStateOf(showArticlesInitially) }
    // Null means no editor is open, an empty string means a new service, and any other value is
    // the id of the service to edit.
    var editedServiceId by rememberSaveable { mutableStateOf<String?>(null) }
    val effectiveShowArticles = tier.finance && showArticles

    StudioOrderPage(
        trailingControl = if (effectiveShowArticles) {
            null
        } else {
            {
                InUCarButton(
                    text = stringResource(R.string.sw_service_add),
                    onClick = { editedServiceId = "" },
                    enabled = state.editable && !state.busy,
                )
            }
        },
    ) {
        if (tier.finance) {
            StudioTabBar(
                labels = listOf(
                    stringResource(R.string.sw_services_title),
                    stringResource(R.string.sw_articles_title),
                ),
                selectedIndex = if (effectiveShowArticles) 1 else 0,
                onSelect = { index -> showArticles = index == 1 },
            )
        }

        if (effectiveShowArticles) {
            StudioArticlesScreen(book = book, state = state)
        } else if (book.services.isEmpty()) {
            InUCarState(InUCarStateKind.Empty, stringResource(R.string.sw_services_empty))
        } else {
            // Orders services by group in enum declaration order, then by name with String's
            // case-sensitive natural order, so "Zeta" comes before "alpha" within one group. No
            // groupMax is passed, so these rows draw no price bar.
            book.services
                .sortedWith(compareBy<StudioService>({ it.group.ordinal }, { it.name }))
                .forEach { service ->
                    StudioReferenceServiceRow(
                        service = service,
                        enabled = state.editable,
                        onClick = { editedServiceId = service.id },
                    )
                }
            // Repeats the header's add action below the list, with the same enabled rule.
            InUCarButton(stringResource(R.string.sw_service_add), {
                editedServiceId = ""
            }, Modifier.fillMaxWidth(), enabled = state.editable && !state.busy)
        }
    }

    // Switching to the articles tab hides the editor but keeps editedServiceId saved, so going
    // back to services reopens the same editor.
    if (!effectiveShowArticles) {
        // An id with no matching service (e.g. "") opens the editor for a new service.
        editedServiceId?.let { id ->
            StudioServiceEditor(
                book.services.firstOrNull { it.id.equals(id, ignoreCase = true) },
                state,
            ) { editedServiceId = null }
        }
    }
}

/**
 * Shows a starter card that offers the missing starter services, then one card per group. Each
 * group card has a price range header, and its rows have bars scaled to that group's highest
 * price. Edits are reported by service id through onEdit.
 */
@Composable
private fun StudioServicesContent(book: StudioBook, state: StudioWorkspaceState, onEdit: (String) -> Unit) {
    val context = LocalContext.current
    // The starter catalogue is built from the context once per context instance.
    val starters = remember(context) { studioStarterCatalogue(context) }
    // Services that could not be read are handed to the check so they are not counted as missing.
    val unreadableServiceNames = state.current?.unreadableServiceNames.orEmpty()
    // Only the count of missing starters is kept. It is recomputed when the starters, the services
    // list or the unreadable names change.
    val missing = remember(starters, book.services, unreadableServiceNames) {
        studioMissingServices(starters, book.services, unreadableServiceNames).size
    }
    // Shared enabled rule for seeding, the starter button and the group rows.
    val canFill = state.editable && !state.busy

    // Seeding is only offered for a list that is really empty, not for one whose entries failed to read.
    val couldBeEmpty = book.services.isEmpty() &&
            state.current?.unreadable?.get("services").orEmpty().isEmpty()

    // An empty, editable list without a pending notice is filled with the starter services.
    LaunchedEffect(couldBeEmpty, canFill) {
        // Only couldBeEmpty and canFill are effect keys. state.notice is read but is not a key, so
        // a notice that clears does not rerun the seeding by itself.
        if (couldBeEmpty && canFill && state.notice == null) {
            // The automatic seeding passes true; the button below passes false and a callback for
            // the count.
            state.fillStarterServices(starters, true)
        }
    }

    // Number of starter services added by the button.
    val added = rememberSaveable { mutableStateOf<Int?>(null) }

    // Null when no service has a price. Its upper end becomes the single scale for every group's
    // header bar.
    val priceRange = studioServicePriceRange(book.services)
    // A value of 0 means nothing is priced, and StudioServicePriceHeader then draws no bar.
    val longest = priceRange?.last ?: 0L

    // Once the button has stored a count, the card stays even after missing drops to 0, and it
    // switches to the added count and the done text.
    if (missing > 0 || added.value != null) {
        StudioCard {
            if (missing > 0) {
                StudioHeading(R.string.sw_services_starter_title)
                Text(
                    text = pluralStringResource(R.plurals.sw_services_starter_missing, missing, missing),
                )
                InUCarButton(
                    text = stringResource(R.string.sw_services_starter_add),
                    onClick = remember(state, starters, added) {
                        { addStarterServices(state, starters, added) }
                    },
                    style = InUCarButtonStyle.Secondary,
                    enabled = canFill,
                )
            } else {
                // The outer condition makes added.value non-null in this branch, so the 0 is only
                // a fallback.
                val count = added.value ?: 0
                Text(
                    text = pluralStringResource(R.plurals.sw_services_starter_added, count, count),
                    style = InUCarType.heading,
                )
                Text(
                    text = stringResource(R.string.sw_services_starter_done),
                )
            }
        }
    }

    // Each pair is a group with its services. The stamp shows the group label with the item count.
    for ((group, items) in studioGroupedServices(book.services)) {
        val groupRange = studioServicePriceRange(items)
        Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
            Text(
                text = stringResource(
                    R.string.sw_service_group_count,
                    stringResource(group.label()),
                    items.size,
                ),
                style = InUCarType.stamp,
                color = InUCarPalette.secondaryText,
            )
            // The group's own range drives the header text, while longest is the shared scale, so
            // header bars of different groups line up against one maximum.
            StudioCard { studioGroupCard(groupRange, longest, items, canFill, onEdit, this) }
        }
    }
}

/**
 * A null range means the group has no priced service, so only the unpriced label is shown and the
 * function returns early.
 */
@Composable
private fun StudioServicePriceHeader(range: LongRange?, overallMax: Long) {
    if (range == null) {
        Text(text = stringResource(R.string.sw_service_group_unpriced), color = InUCarPalette.secondaryText, style = InUCarType.label)
        return
    }
    val fromValue = range.first
    val toValue = range.last
    // Equal ends mean one price, so 2000..2000 shows only the rubles text for 2000. A range such
    // as 1000..3000 fills the range template with 1000 and the rubles text for 3000.
    val priceText = if (fromValue == toValue) {
        stringResource(R.string.sw_rubles, studioServiceAmount(toValue))
    } else {
        stringResource(R.string.sw_service_range, studioServiceAmount(fromValue), stringResource(R.string.sw_rubles, studioServiceAmount(toValue)))
    }
    // FlowRow lets the price wrap below the label on a narrow width instead of squeezing both onto
    // one line.
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs)
    ) {
        Text(
            text = stringResource(R.string.sw_service_price_range),
            modifier = Modifier.padding(end = InUCarSpacing.s),
            color = InUCarPalette.secondaryText,
            style = InUCarType.label
        )
        Text(
            text = priceText,
            color = InUCarPalette.gold,
            style = InUCarType.dataMedium
        )
    }
    // No bar is drawn when overallMax is 0, which is what the caller passes when nothing is
    // priced.
    if (overallMax > 0L) {
        // showPoint keeps a one-price group visible as a dot rather than a zero-width segment.
        StudioServicePriceBar(
            start = studioServicePriceFraction(range.first, overallMax),
            end = studioServicePriceFraction(range.last, overallMax),
            height = InUCarSpacing.s,
            showPoint = true
        )
    }
}

/**
 * Draws a rounded track across the full width and a gold segment between start and end, given as
 * fractions of that width. With a 300 px width, start 0.2 and end 0.5, the segment starts at 60 px
 * and is 90 px wide.
 */
@Composable
private fun StudioServicePriceBar(start: Float, end: Float, height: Dp, showPoint: Boolean = false) {
    Canvas(modifier = Modifier
        .fillMaxWidth()
        .height(height)) {
        // Half the height as the corner radius gives the track fully rounded ends.
        val radius = size.height / 2
        drawRoundRect(color = InUCarPalette.raised, cornerRadius = CornerRadius(radius))
        val offset = size.width * start
        var width = (end - start) * size.width
        // A single price is still drawn as a visible dot at least as wide as the bar is tall
        if (showPoint) {
            // With showPoint, a zero-width segment such as 0.4..0.4 is widened to the bar height,
            // for example 8 px, and is capped at the full width.
            width = width.coerceAtLeast(size.height).coerceAtMost(size.width)
        }
        // Without showPoint, a zero or negative width draws no segment and leaves only the track.
        if (width > 0f) {
            // Pulls the offset back so a widened segment stays inside the track. With start 1.0
            // and an 8 px dot on a 300 px track, the dot is drawn at 292 px instead of 300 px.
            val clampedOffset = offset.coerceAtMost(size.width - width)
            // The radius is capped at half the segment width, so the corners of a segment narrower
            // than the bar height stay within it.
            drawRoundRect(color = InUCarPalette.gold, topLeft = Offset(clampedOffset, 0f), size = Size(width, size.height), cornerRadius = CornerRadius(radius.coerceAtMost(width / 2)))
        }
    }
}

// Editor dialog for a studio service: its form state, the save rule and the
// dialog that hosts the editor's fields.
@Composable
private fun StudioServiceEditor(
    service: StudioService?,
    state: StudioWorkspaceState,
    onClose: () -> Unit,
) {
    // A new service gets one fresh id, saved across recreation, so repeated saves from the same
    // dialog use the same id.
    var id by rememberSaveable { mutableStateOf(service?.id ?: studioID()) }
    // The shown name can differ from the stored one, which is why confirm compares against this
    // value.
    val displayName = studioServiceDisplayName(service?.name.orEmpty())
    // Null until the user edits the name; until then the display name is shown.
    val editedNameState = rememberSaveable { mutableStateOf<String?>(null) }
    val editedName by editedNameState
    val name = editedName ?: displayName
    // The group is held as its enum name so it can be saved. The chips only set names of existing
    // entries, so valueOf on confirm finds a match.
    val groupState = rememberSaveable {
        mutableStateOf((service?.group ?: StudioServiceGroup.other).name)
    }
    val group by groupState
    val priceState = rememberSaveable {
        mutableStateOf(service?.priceRubles?.toString().orEmpty())
    }
    val price by priceState
    val fromPriceState = rememberSaveable { mutableStateOf(service?.isFromPrice ?: false) }
    val fromPrice by fromPriceState
    val editable = state.editable && !state.busy
    // An empty price is allowed and saves as null. Text that does not parse as a Long, such as a
    // number above Long.MAX_VALUE, marks the field invalid and blocks saving.
    val priceValue = price.toLongOrNull()
    val priceInvalid = price.isNotEmpty() && priceValue == null
    // Saving needs a writable, idle workspace, a non-blank name and a price that is empty or
    // parses.
    val canSave = editable && name.isNotBlank() && !priceInvalid
    // onClose is handed to saveService as its callback, so the dialog closes when the workspace
    // state calls it.
    StudioFormDialog(
        title = if (service == null) R.string.sw_service_new else R.string.sw_service,
        onDismiss = { if (!state.busy) onClose() },
        confirmEnabled = canSave,
        onConfirm = {
            // An unchanged display name keeps the service's stored name.
            val storedName = if (service != null && name == displayName) {
                service.name
            } else {
                name
            }
            state.saveService(
                StudioService(
                    id = id,
                    group = StudioServiceGroup.valueOf(group),
                    name = storedName,
                    priceRubles = priceValue,
                    isFromPrice = fromPrice
                ),
                onClose
            )
        },
        confirmLabel = R.string.sw_done
    ) {
        // The form writes straight into these holders. The current name and its holder are both
        // passed, so the first edit replaces the null with typed text.
        ServiceFormContent(name, editedNameState, groupState, priceState, fromPriceState, priceInvalid, editable, service, state, onClose)
    }
}

// Form content of the studio service editor dialog: name, group chips, price and price-from toggle,
// the delete button and the save-error notice.
@Composable
private fun ColumnScope.ServiceFormContent(
    name: String,
    nameState: MutableState<String?>,
    groupState: MutableState<String>,
    priceState: MutableState<String>,
    priceFromState: MutableState<Boolean>,
    priceError: Boolean,
    enabled: Boolean,
    service: StudioService?,
    workspace: StudioWorkspaceState,
    onDeleted: () -> Unit,
) {
    // After any edit the holder is non-null. Clearing the field therefore shows an empty name
    // rather than the display name, and saving stays disabled.
    StudioField(name, { nameState.value = it }, R.string.sw_service_name, enabled = enabled)
    StudioHeading(R.string.sw_service_group)
    // One chip per enum entry in declaration order, with selection decided by comparing names.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
        StudioServiceGroup.entries.forEach { group ->
            FilterChip(
                selected = groupState.value == group.name,
                onClick = { groupState.value = group.name },
                label = { Text(stringResource(group.label())) },
                enabled = enabled,
            )
        }
    }
    // The error flag comes from the editor, which decides it from whether the text parses.
    StudioField(priceState.value, { priceState.value = it.digits(19) }, R.string.sw_price, KeyboardType.Number, error = priceError, enabled = enabled)
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(stringResource(R.string.sw_service_price_from_toggle), Modifier.weight(1f))
        Switch(priceFromState.value, onCheckedChange = { priceFromState.value = it }, enabled = enabled)
    }
    // Delete is offered only for an existing service. onDeleted is the editor's onClose, passed as
    // the callback of removeService.
    if (service != null) {
        StudioDeleteButton(
            R.string.sw_service_delete,
            stringResource(R.string.sw_service_delete_title),
            enabled,
        ) { workspace.removeService(service.id, onDeleted) }
    }
    // Only the save-failed notice is shown here, and other workspace notices are ignored by this
    // form.
    workspace.notice.takeIf { it == R.string.sw_client_save_failed }?.let {
        InUCarState(InUCarStateKind.Error, stringResource(R.string.sw_client_save_failed))
    }
}

// Card content with the active income or expense articles of a studio book, each with its share
// of the month's operations of that kind, an actions menu and a button to add a new article.
@Composable
private fun ColumnScope.StudioArticlesCardContent(
    kind: StudioArticleKind,
    book: StudioBook,
    editKind: MutableState<StudioArticleKind?>,
    editArticleId: MutableState<String?>,
    writable: Boolean,
    month: YearMonth,
    openActions: MutableState<String?>,
    editor: StudioWorkspaceState,
) {
    // Any kind other than expense gets the incomes heading.
    StudioHeading(
        if (kind == StudioArticleKind.expense) R.string.sw_articles_expenses else R.string.sw_articles_incomes
    )
    // Kinds are compared by their name strings, and months by the YearMonth of each operation's
    // day.
    val monthOperations = book.operations.filter { operation ->
        operation.kind.name == kind.name && YearMonth.from(operation.day) == month
    }
    // Operations of archived or unknown articles still count toward kindTotal, so the listed rows
    // need not cover all of it.
    val kindTotal = monthOperations.sumOf { it.amountRubles }
    // Archived articles are left out of the list, but their operations stay in the month's totals.
    book.articles.filter { it.kind == kind && !it.isArchived }.forEach { article ->
        val total = monthOperations
            .filter { it.articleID.equals(article.id, ignoreCase = true) }
            .sumOf { it.amountRubles }
        // Matching to the article uses a case-insensitive id comparison, the same rule used for
        // lookups elsewhere in this file.
        val percent = studioPercent(total, kindTotal)
        val articleLabel = studioArticleDisplayName(article)
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(articleLabel, modifier = Modifier.weight(1f))
            // A share is shown only when studioPercent returns one and the article has a positive
            // total this month.
            if (percent != null && total > 0L) {
                Text(stringResource(R.string.sw_percent, percent))
            }
            // The Box anchors the dropdown to the icon button.
            Box {
                val menuDescription = stringResource(R.string.sw_article_actions, articleLabel)
                // Both cards share openActions, which holds a single article id, so at most one
                // actions menu is open at a time.
                IconButton(
                    onClick = { openActions.value = article.id },
                    modifier = Modifier.semantics { contentDescription = menuDescription },
                    enabled = writable,
                ) {
                    // The icon has no description of its own, because the button carries the
                    // description built from the article label.
                    Icon(Icons.Outlined.MoreVert, contentDescription = null)
                }
                DropdownMenu(
                    expanded = openActions.value == article.id,
                    onDismissRequest = { openActions.value = null },
                ) {
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.sw_article_edit)) },
                        onClick = { startArticleEdit(article, kind, openActions, editKind, editArticleId) },
                    )
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.sw_article_delete)) },
                        onClick = { removeArticle(editor, article, openActions) },
                    )
                }
            }
        }
    }
    // Opens the editor for a new article of this card's kind.
    InUCarButton(
        text = stringResource(R.string.sw_article_new),
        onClick = { startArticleCreate(kind, editKind, editArticleId) },
        style = InUCarButtonStyle.Text,
        enabled = writable,
    )
}

/**
 * One clickable service row at least the minimum touch target tall. It shows the display name and
 * price, and when a positive groupMax is given, a bar from zero to the price as a fraction of it.
 */
@Composable
private fun StudioReferenceServiceRow(
    service: StudioService,
    enabled: Boolean,
    groupMax: Long? = null,
    onClick: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth().heightIn(min = InUCarLayout.minimumTarget)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(vertical = InUCarSpacing.s),
        verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)
    ) {
        FlowRow(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs)) {
            Text(
                text = studioServiceDisplayName(service.name),
                style = InUCarType.body,
                modifier = Modifier.padding(end = InUCarSpacing.s)
            )
            val priceLabel = studioPriceLabel(service)
            // A missing price is shown in the secondary color and a set price in gold.
            Text(priceLabel, style = InUCarType.dataMedium, color = if (service.priceRubles == null) InUCarPalette.secondaryText else InUCarPalette.gold)
        }
        val rubles = service.priceRubles
        // The bar shows this price relative to the group's maximum, so it needs a known price and a positive maximum.
        if (rubles != null && rubles >= 0 && groupMax != null && groupMax > 0L) {
            StudioServicePriceBar(0f, studioServicePriceFraction(rubles, groupMax), InUCarSpacing.xs)
        }
    }
}

// The articles of both kinds with their shares of the month, and the editor of one article.
@Composable
private fun StudioArticlesScreen(book: StudioBook, state: StudioWorkspaceState) {
    val context = LocalContext.current
    // The default articles are built from the context once per context instance.
    val defaults = remember(context) { studioDefaultArticles(context) }
    val writable = state.editable && !state.busy
    // The default articles come back once the book lacks them and can be written.
    val missing = defaults.any { default -> book.articles.none { it.id.equals(default.id, ignoreCase = true) } }
    // Reruns only when missing or writable change. The notice check stops a repeat while a notice
    // such as a failed save is shown.
    LaunchedEffect(missing, writable) {
        if (missing && writable && state.notice == null) state.ensureArticles(defaults)
    }
    // Dialog state is held in saveable holders shared with both cards. A non-null editKind opens
    // the editor, and a null editArticleId means a new article.
    val editKind = rememberSaveable { mutableStateOf<StudioArticleKind?>(null) }
    val editArticleId = rememberSaveable { mutableStateOf<String?>(null) }
    val openActions = rememberSaveable { mutableStateOf<String?>(null) }
    // The month is read from the clock on each composition, so the shares follow the current
    // month.
    val month = YearMonth.now()
    // Expenses are listed first and incomes second.
    listOf(StudioArticleKind.expense, StudioArticleKind.income).forEach { kind ->
        StudioCard { StudioArticlesCardContent(kind, book, editKind, editArticleId, writable, month, openActions, state) }
    }
    // Returns here when no editor is open, after both cards have been emitted.
    val kind = editKind.value ?: return
    // With a null editArticleId, equals(null, ignoreCase = true) is false for every id, so editing
    // is null and the dialog creates an article.
    val editing = book.articles.firstOrNull { it.id.equals(editArticleId.value, ignoreCase = true) }
    // A new article keeps one id across recreation and repeated saves; both reset for another article.
    val id by rememberSaveable(kind, editArticleId.value) { mutableStateOf(editing?.id ?: studioID()) }
    // Empty for a new article, and the display name for an existing one.
    val shownName = editing?.let { studioArticleDisplayName(it) }.orEmpty()
    var name by rememberSaveable(kind, editArticleId.value) { mutableStateOf(shownName) }
    // Resets both holders, so the next open starts from a clean editor.
    val close = {
        editKind.value = null
        editArticleId.value = null
    }
    // Dismissal is ignored while busy, as in the service editor.
    StudioFormDialog(
        title = if (editing == null) R.string.sw_article_new else R.string.sw_article_edit,
        onDismiss = { if (!state.busy) close() },
        confirmEnabled = writable && name.isNotBlank(),
        onConfirm = {
            state.saveArticle(StudioArticle(id, name.trim(), editing?.kind ?: kind, editing?.symbol ?: "tag", editing?.isArchived ?: false), close)
        },
    ) {
        // Input is cut to 120 characters.
        StudioField(name, { name = it.take(120) }, R.string.sw_article_name, enabled = writable)
        if (state.notice == R.string.sw_client_save_failed) {
            InUCarState(InUCarStateKind.Error, stringResource(R.string.sw_client_save_failed))
        }
    }
}

/**
 * Closes the actions menu and points the editor at an existing article of the card's kind.
 */
private fun startArticleEdit(
    article: StudioArticle,
    kind: StudioArticleKind,
    openActions: MutableState<String?>,
    editKind: MutableState<StudioArticleKind?>,
    editArticleId: MutableState<String?>,
) {
    openActions.value = null
    editArticleId.value = article.id
    editKind.value = kind
}

/**
 * Clearing the id makes the editor create an article, even if another one was being edited before.
 */
private fun startArticleCreate(kind: StudioArticleKind, editKind: MutableState<StudioArticleKind?>, editArticleId: MutableState<String?>) {
    editArticleId.value = null
    editKind.value = kind
}

// Operations keep pointing at a removed article, so it is archived rather than dropped.
private fun removeArticle(editor: StudioWorkspaceState, article: StudioArticle, openActions: MutableState<String?>) {
    // The menu is closed first, so it does not stay open for an article that drops out of the list
    // once archived.
    openActions.value = null
    editor.archiveArticle(article.id)
}

// Adds the starter services the catalogue lacks and keeps how many were added for the card.
private fun addStarterServices(state: StudioWorkspaceState, starters: List<StudioStarterService>, added: MutableState<Int?>) {
    // The callback's count is stored in added, which switches the starter card to its done text.
    state.fillStarterServices(starters, false) { added.value = it }
}

// One group of the catalogue: its price range, then its services with their bars.
@Composable
private fun studioGroupCard(
    range: LongRange?,
    overallMax: Long,
    services: List<StudioService>,
    enabled: Boolean,
    onEdit: (String) -> Unit,
    scope: ColumnScope,
) = with(scope) {
    // An unpriced group passes a null range and gets only the unpriced label.
    StudioServicePriceHeader(range, overallMax)
    for (service in services) {
        // Each row is preceded by a divider, so the first row is also set apart from the header.
        HorizontalDivider(color = InUCarPalette.separator)
        // Rows are scaled to the group's highest price, and a null range passes null, so no bars
        // are drawn.
        StudioReferenceServiceRow(service, enabled, range?.last) { onEdit(service.id) }
    }
}

// Picks a service of the catalogue as one line (quantity 1 at the catalogue price), or names a new
// one: onSaveService gets that line, the id the new service is saved under and its price.
@Composable
fun StudioServicePicker(
    services: List<StudioService>,
    editable: Boolean,
    onDismiss: () -> Unit,
    onSelect: (StudioOrderLine) -> Unit,
    titleRes: Int,
    serviceSaveFailed: Boolean,
    onSaveService: (StudioOrderLine, String, Long?) -> Unit,
) {
    // Used to format row prices through rubles.
    val context = LocalContext.current
    // The typed name and price survive recreation, as the id does.
    var name by rememberSaveable { mutableStateOf("") }
    var price by rememberSaveable { mutableStateOf("") }
    // The id the new service is saved under, kept across recreation like the typed fields.
    val newServiceId = rememberSaveable { mutableStateOf(studioID()) }
    // There is no confirm button. Tapping a row or the add button reports through the callbacks
    // instead.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { InUCarButton(stringResource(R.string.sw_cancel), onDismiss, style = InUCarButtonStyle.Text) },
        title = { Text(stringResource(titleRes), style = InUCarType.title) },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
            ) {
                // The empty state still leaves the new-service form below it usable.
                if (services.isEmpty()) InUCarState(InUCarStateKind.Empty, stringResource(R.string.sw_services_empty))
                for ((group, items) in studioGroupedServices(services)) {
                    Text(stringResource(group.label()), color = InUCarPalette.secondaryText, style = InUCarType.stamp)
                    items.forEach { service ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .heightIn(min = InUCarLayout.minimumTarget)
                                .clickable(enabled = editable, role = Role.Button) { pickServiceLine(onSelect, service) }
                                .padding(vertical = InUCarSpacing.xs),
                            horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(studioServiceDisplayName(service.name), Modifier.weight(1f), style = InUCarType.body)
                            Text(
                                service.priceRubles?.let { context.rubles(it) } ?: stringResource(R.string.sw_service_without_price),
                                color = InUCarPalette.gold,
                                style = InUCarType.dataSmall,
                            )
                        }
                    }
                    HorizontalDivider(color = InUCarPalette.separator)
                }
                StudioHeading(R.string.sw_service_new)
                StudioField(name, { name = it.take(120) }, R.string.sw_service_name, enabled = editable)
                // The price field's input passes through digits(9).
                StudioField(price, { price = it.digits(9) }, R.string.sw_price, KeyboardType.Number, enabled = editable)
                // The caller decides when the save error is shown.
                if (serviceSaveFailed) InUCarState(InUCarStateKind.Error, stringResource(R.string.sw_service_save_error))
                InUCarButton(
                    stringResource(R.string.sw_service_add),
                    {
                        // An empty or unparsable price gives null for the new service and 0 for
                        // the line. The line gets a fresh id on every press, while the service id
                        // stays the saved newServiceId.
                        val amount = price.toLongOrNull()
                        pickServiceWithPrice(onSaveService, StudioOrderLine(studioID(), null, name.trim(), 1, amount ?: 0), amount, newServiceId)
                    },
                    style = InUCarButtonStyle.Secondary,
                    enabled = editable && name.isNotBlank(),
                )
            }
        },
        containerColor = InUCarPalette.elevated,
    )
}

/**
 * Reads the saved id of the new service.
 */
private fun pickerText(state: MutableState<String>): String = state.value

private fun setReferencesScreenText(state: MutableState<String>, text: String) { state.value = text }

private fun setServicesContentIndex(state: MutableState<Int?>, integer: Int?) { state.value = integer }

private fun setEditorText(state: MutableState<String>, text: String) { state.value = text }

private fun setEditorText2(state: MutableState<String>, text: String) { state.value = text }

private fun setEditorText3(state: MutableState<String>, text: String) { state.value = text }

private fun setArticlesText6(state: MutableState<String>, text: String) { state.value = text }

private fun setArticlesText9(state: MutableState<String>, text: String) { state.value = text }

private fun setArticlesText12(state: MutableState<String>, text: String) { state.value = text }

private fun setArticlesText14(state: MutableState<String>, text: String) { state.value = text }

private fun setPickerText2(state: MutableState<String>, text: String) { state.value = text }

private fun setPickerText5(state: MutableState<String>, text: String) { state.value = text }

private fun setPickerText8(state: MutableState<String>, text: String) { state.value = text }

/**
 * Builds the order line from the catalogue service with studioServiceLine and hands it to
 * onSelect.
 */
private fun pickServiceLine(onSelect: (StudioOrderLine) -> Unit, service: StudioService) { onSelect(studioServiceLine(service)) }

/**
 * Passes the saved newServiceId as the service id, so a retry after a failed save reuses the same
 * id.
 */
private fun pickServiceWithPrice(onSave: (StudioOrderLine, String, Long?) -> Unit, line: StudioOrderLine, amount: Long?, state: MutableState<String>) { onSave(line, pickerText(state), amount) }
