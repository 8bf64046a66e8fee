/*
 * Renders the detail page for one studio from a load state, falling back to a preview studio until
 * a loaded value exists. The column holds a toolbar and a lazy list whose items depend on the
 * state: identity, receipt time, showcase extras, contact buttons, facts, then loading, error or
 * about-and-prices content. Report and block dialogs are driven by two saveable flags that the
 * toolbar menu sets. Helpers derive dial numbers and fact rows, pick stacked or side-by-side
 * layouts from width and font scale, and launch intents with an optional fallback and a toast when
 * nothing can handle them.
 */
package ru.rennono.inucar.feature.studios

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarStateLayout
import ru.rennono.inucar.ui.design.InUCarType
import ru.rennono.inucar.ui.design.inUCarBrandText

/**
 * Compared with the studio's publicId to switch on the showcase caption, gallery, action pair,
 * highlights and the alternate verification label.
 */
const val MGK_PUBLIC_ID = "l18kc0pjkkfw"
private const val MGK_WEBSITE = "https://studio.example"

@Composable
fun StudioDetailScreen(
    detail: StudiosLoad<PublicStudio?>,
    preview: PublicStudio?,
    accountId: String?,
    api: StudiosApi,
    accessToken: suspend () -> String?,
    withReportSession: (suspend (suspend (String) -> Unit) -> Unit)?,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    onBlock: (String) -> Unit,
    modifier: Modifier,
) {
    // A Ready state with a null value still falls back to the preview, so the identity header can
    // show while the list below reports the studio as unavailable.
    val value = (detail as? StudiosLoad.Ready)?.value ?: preview
    val isMgk = value?.publicId == MGK_PUBLIC_ID
    val contact = value?.let(::studioContactTargets)
    val facts = studioFacts(
        phone = value?.phone.orEmpty(),
        hours = value?.hours.orEmpty(),
        distance = studioDistanceText(value?.distanceKm),
    )
    // Keyed on the studio id and the account id, so switching studio or signing in or out closes
    // an open report dialog. The block flag below resets only when the studio changes.
    var reportOpen by rememberSaveable(value?.publicId, accountId) { mutableStateOf(false) }
    var blockOpen by rememberSaveable(value?.publicId) { mutableStateOf(false) }
    // The dialog needs a non-null studio because the confirm button passes its publicId. The flag
    // is cleared before onBlock runs, so the dialog closes even if the caller navigates away.
    if (blockOpen && value != null) {
        AlertDialog(
            onDismissRequest = { blockOpen = false },
            confirmButton = {
                InUCarButton(
                    text = stringResource(R.string.studios_block_confirm),
                    onClick = {
                        blockOpen = false
                        onBlock(value.publicId)
                    },
                    style = InUCarButtonStyle.Text,
                )
            },
            dismissButton = {
                InUCarButton(
                    text = stringResource(R.string.studios_cancel),
                    onClick = { blockOpen = false },
                    style = InUCarButtonStyle.Text,
                )
            },
            title = { Text(stringResource(R.string.studios_block_title, value.name)) },
            text = { Text(stringResource(R.string.studios_block_text)) },
        )
    }
    if (reportOpen && value != null) {
        // Signed-in status is only whether accountId is present. Dismissing clears the saveable
        // flag so the dialog does not reopen after recreation.
        StudioReportDialog(
            studioId = value.publicId,
            signedIn = accountId != null,
            api = api,
            accessToken = accessToken,
            withReportSession = withReportSession,
            onDismiss = { reportOpen = false },
        )
    }
    Column(modifier = modifier) {
        // The menu callbacks only raise the dialog flags. The dialogs above read them on the next
        // composition.
        StudioDetailToolbar(value?.name, onBack, { reportOpen = true }, { blockOpen = true })
        // Weight 1f gives the list all the height left under the toolbar, so it scrolls inside the
        // column instead of growing past it.
        LazyColumn(
            modifier = Modifier.fillMaxWidth().weight(1f),
            contentPadding = PaddingValues(
                start = InUCarSpacing.pageInset, top = InUCarSpacing.l,
                end = InUCarSpacing.pageInset, bottom = InUCarSpacing.xxl,
            ),
            verticalArrangement = Arrangement.spacedBy(InUCarSpacing.l),
        ) {
            // Uses a larger digital size and a different verification string for the showcase
            // studio. Otherwise the identity is the same for preview and loaded data.
            value?.let { item { StudioIdentity(it, api, digitalSize = 76.dp, verification = stringResource(if (isMgk) R.string.studios_showcase_verified else R.string.studios_verified)) } }
            // The receipt time exists only in the Ready state, so nothing is shown while loading
            // or after a failure.
            val received = (detail as? StudiosLoad.Ready)?.receivedAt
            received?.let { item { StudioReceivedAt(it) } }
            // Ready with a null value means the fetch finished but returned no studio. The early
            // return drops contacts, facts and prices built from the preview, leaving only the
            // identity and the unavailable message.
            if (detail is StudiosLoad.Ready && detail.value == null) {
                item { Text(stringResource(R.string.studios_detail_unavailable)) }
                return@LazyColumn
            }
            if (isMgk) item { MgkShowcaseCaption() }
            if (isMgk) item(content = ComposableSingletonsStudioDetailScreen.showcaseGalleryLambda)
            // The button item is added only when at least one target exists, so
            // StudioContactActions never renders an empty row.
            if (contact != null && (contact.dialNumber != null || contact.destination != null)) {
                item { StudioContactActions(contact.dialNumber, contact.destination) }
            }
            if (isMgk) {
                item(content = ComposableSingletonsStudioDetailScreen.actionPairLambda)
                item(content = ComposableSingletonsStudioDetailScreen.highlightsLambda)
            }
            // Facts come from the same fallback value as the header, so phone, hours and distance
            // can show from the preview while the detail is still loading.
            if (facts.isNotEmpty()) item { StudioFacts(facts) }
            when {
                // Only one status block is added. The Ready branch adds about and prices only for
                // a non-null value, and the null case has already returned above.
                detail == StudiosLoad.Loading -> item { StudioStatus(R.string.studios_detail_loading) }
                detail is StudiosLoad.Failed -> item { StudioStatus(R.string.studios_detail_error, detail.error.message, onRetry, InUCarStateLayout.Inline) }
                detail is StudiosLoad.Ready -> detail.value?.let { loaded ->
                    val about = loaded.about.trim()
                    if (about.isNotEmpty()) {
                        item {
                            Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
                                StudioSectionTitle(R.string.studios_about)
                                Text(about, style = InUCarType.body)
                            }
                        }
                    }
                    // Always added for a loaded studio. An empty service list is handled inside
                    // StudioPriceList with a placeholder message.
                    item { StudioPriceList(loaded.services) }
                }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun StudioDetailToolbar(
    name: String?,
    onBack: () -> Unit,
    onReport: () -> Unit,
    onBlock: () -> Unit,
) {
    // Keyed on the name, so the overflow menu closes when another studio (or no studio) is shown.
    var overflowOpen by remember(name) { mutableStateOf(false) }
    val haptics = LocalHapticFeedback.current
    CenterAlignedTopAppBar(
        title = {
            if (name != null) {
                // A long studio name is cut to one line with an ellipsis so the centred title does
                // not push the navigation and action icons.
                Text(
                    text = inUCarBrandText(name),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = InUCarType.heading,
                )
            }
        },
        navigationIcon = {
            IconButton(onClick = onBack) {
                Icon(
                    painter = painterResource(android.R.drawable.ic_menu_revert),
                    contentDescription = stringResource(R.string.studios_back),
                )
            }
        },
        actions = {
            if (name != null) {
                // The Box anchors the dropdown to the overflow button. Report and block are
                // offered only once a studio name is known.
                Box {
                    val moreLabel = stringResource(R.string.studios_more)
                    IconButton(
                        onClick = {
                            haptics.performHapticFeedback(HapticFeedbackType.ContextClick)
                            overflowOpen = true
                        },
                        modifier = Modifier.semantics {
                            // The label sits on the button's semantics, and the inner icon has a
                            // null description, so a screen reader announces the action once.
                            contentDescription = moreLabel
                        },
                    ) {
                        Icon(
                            painter = painterResource(android.R.drawable.ic_menu_more),
                            contentDescription = null,
                        )
                    }
                    DropdownMenu(
                        expanded = overflowOpen,
                        onDismissRequest = { overflowOpen = false },
                    ) {
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.studios_report)) },
                            onClick = {
                                overflowOpen = false
                                onReport()
                            },
                        )
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.studios_block)) },
                            onClick = {
                                overflowOpen = false
                                onBlock()
                            },
                        )
                    }
                }
            }
        },
        windowInsets = WindowInsets(0),
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = Color.Transparent,
        ),
    )
}

@Composable
private fun StudioContactActions(dialNumber: String?, destination: String?) {
    val context = LocalContext.current
    val haptics = LocalHapticFeedback.current
    // Each action is built as a nullable composable, so the layout below can choose a pair, a
    // single button or nothing without repeating the button code.
    val callButton: (@Composable () -> Unit)? = if (dialNumber != null) {
        {
            // ACTION_DIAL opens the dialer with the number filled in and does not place the call.
            // Uri.fromParts handles escaping of the leading '+'.
            InUCarButton(
                text = stringResource(R.string.studios_call),
                onClick = {
                    haptics.performHapticFeedback(HapticFeedbackType.ContextClick)
                    context.openStudioIntent(
                        Intent(
                            Intent.ACTION_DIAL,
                            Uri.fromParts("tel", dialNumber, null),
                        ),
                    )
                },
                icon = { StudioDetailIcon(android.R.drawable.ic_menu_call) },
            )
        }
    } else {
        null
    }
    val mapButton: (@Composable () -> Unit)? = if (destination != null) {
        {
            // The navigation URI is tried first. If no app handles it, the web-map fallback
            // carries the destination as the route end ("~" with no start) and the car route type.
            InUCarButton(
                text = stringResource(R.string.studios_map),
                onClick = {
                    haptics.performHapticFeedback(HapticFeedbackType.ContextClick)
                    val primaryIntent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("google.navigation:q=${Uri.encode(destination)}"),
                    )
                    val fallbackIntent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://yandex.ru/maps/")
                            .buildUpon()
                            .appendQueryParameter("rtext", "~$destination")
                            .appendQueryParameter("rtt", "auto")
                            .build(),
                    )
                    context.openStudioIntent(primaryIntent, fallbackIntent)
                },
                style = InUCarButtonStyle.Secondary,
                icon = { StudioDetailIcon(android.R.drawable.ic_menu_mylocation) },
            )
        }
    } else {
        null
    }
    // Two buttons go through StudioActionPair, which may stack them. A single one is drawn at full
    // width on its own.
    if (callButton != null && mapButton != null) {
        StudioActionPair(
            first = callButton,
            second = mapButton,
        )
    } else if (callButton != null) {
        callButton()
    } else if (mapButton != null) {
        mapButton()
    }
}

/**
 * Both targets are nullable. The caller checks for at least one non-null target before showing the
 * button row.
 */
fun studioContactTargets(studio: PublicStudio): StudioContactTargets =
    StudioContactTargets(
        dialNumber = studioDialNumber(studio.phone),
        destination = studioRouteDestination(studio),
    )

// Keeps only ASCII digits; a leading '+' in the original number is preserved.
private fun studioDialNumber(phone: String): String? {
    // Digits are counted without spaces, brackets or dashes, so "+7 (912) 345-67-89" gives 11
    // digits, which is in range, and returns "+79123456789".
    val format = phone.filter { it in '0'..'9' }
    return format.takeIf {
        // From 5 to 15 digits is accepted. "1234" or a 16-digit string returns null, and no call
        // button is shown.
        it.length in 5 until 16
    }?.let {
        if (phone.trimStart().startsWith('+')) "+$it" else it
    }
}

@Composable
internal fun StudioActionPair(
    first: @Composable () -> Unit,
    second: @Composable () -> Unit,
) {
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Stacks when the width is below the entry minimum or the font scale is at least 1.35. At
        // scale 1.3 on a wide screen the buttons stay side by side.
        val stack = maxWidth < InUCarLayout.entryMinimumWidth ||
            LocalDensity.current.fontScale >= StudioStretchedFontScale
        if (stack) {
            Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
                first()
                second()
            }
        } else {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
                // Equal weights give both buttons half of the row minus the spacing, whatever
                // their label lengths.
                Box(Modifier.weight(1f)) { first() }
                Box(Modifier.weight(1f)) { second() }
            }
        }
    }
}

private const val StudioStretchedFontScale = 1.35f

/**
 * Rows keep the order phone, hours, distance, and any value that is blank after trimming is
 * dropped. For example, phone "  ", hours "9-18" and a null distance yield only the hours row.
 */
fun studioFacts(phone: String, hours: String, distance: String?): List<StudioFactValue> = listOf(
    StudioFactValue(R.string.studios_directory_phone, phone.trim(), android.R.drawable.ic_menu_call),
    StudioFactValue(
        R.string.studios_directory_hours,
        hours.trim(),
        android.R.drawable.ic_menu_recent_history,
    ),
    StudioFactValue(
        R.string.studios_directory_distance,
        distance.orEmpty().trim(),
        android.R.drawable.ic_menu_mylocation,
    ),
).filter { it.value.isNotEmpty() }

@Composable
private fun StudioFacts(facts: List<StudioFactValue>) {
    InUCarCard(Modifier.fillMaxWidth()) {
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // The width threshold is the entry minimum less twice the l spacing, so the facts card
            // switches to stacked rows at a narrower width than StudioActionPair does.
            val stack = maxWidth < InUCarLayout.entryMinimumWidth - InUCarSpacing.l * 2 ||
                LocalDensity.current.fontScale >= StudioStretchedFontScale
            Column(Modifier.fillMaxWidth()) {
                facts.forEachIndexed { index, fact ->
                    if (index > 0) HorizontalDivider(color = InUCarPalette.separator)
                    StudioFact(fact, stack)
                }
            }
        }
    }
}

@Composable
private fun StudioFact(value: StudioFactValue, stack: Boolean) {
    // Merging descendants lets a screen reader read the label and value as one item. The icon adds
    // nothing because it has no description.
    Row(
        Modifier.fillMaxWidth().padding(vertical = InUCarSpacing.m).semantics(mergeDescendants = true) {},
        horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        StudioDetailIcon(value.icon, InUCarPalette.gold)
        val label = stringResource(value.label)
        val style = InUCarType.support.copy(fontWeight = FontWeight.SemiBold)
        // When stacked, the label sits above the value. Otherwise each takes half the row, with
        // the value aligned to the end.
        if (stack) {
            Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs)) {
                Text(
                    label, color = InUCarPalette.secondaryText,
                    style = InUCarType.support,
                )
                Text(
                    text = value.value,
                    style = style,
                )
            }
        } else {
            Text(
                label, modifier = Modifier.weight(1f), color = InUCarPalette.secondaryText,
                style = InUCarType.support,
            )
            Text(
                text = value.value,
                modifier = Modifier.weight(1f),
                textAlign = TextAlign.End,
                style = style,
            )
        }
    }
}

@Composable
fun StudioLinkButton(label: Int, url: Uri) {
    val context = LocalContext.current
    val haptics = LocalHapticFeedback.current
    // Only the website and WhatsApp labels get an icon. Any other label gives a plain button with
    // no icon and no haptic feedback.
    val icon = when (label) {
        R.string.studios_website -> android.R.drawable.ic_menu_view
        R.string.studios_whatsapp -> android.R.drawable.ic_dialog_email
        else -> null
    }
    InUCarButton(
        text = stringResource(label),
        onClick = {
            if (icon != null) {
                haptics.performHapticFeedback(HapticFeedbackType.ContextClick)
            }
            context.openStudioIntent(Intent(Intent.ACTION_VIEW, url))
        },
        modifier = Modifier.fillMaxWidth(),
        style = InUCarButtonStyle.Secondary,
        icon = icon?.let { { StudioDetailIcon(it) } },
    )
}

@Composable
internal fun StudioDetailIcon(icon: Int, tint: Color = LocalContentColor.current) {
    Icon(
        painter = painterResource(icon),
        contentDescription = null,
        modifier = Modifier.size(InUCarSpacing.xl),
        tint = tint,
    )
}

/**
 * Only ActivityNotFoundException is caught, and other launch failures propagate. The recursive
 * call passes no fallback, so at most two intents are tried before the toast.
 */
fun Context.openStudioIntent(intent: Intent, fallback: Intent? = null) {
    try {
        startActivity(intent)
    } catch (_: ActivityNotFoundException) {
        if (fallback == null) {
            Toast.makeText(this, R.string.studios_intent_error, Toast.LENGTH_SHORT).show()
        } else {
            openStudioIntent(fallback)
        }
    }
}

@Composable
private fun StudioPriceList(services: List<StudioService>) {
    Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
        StudioSectionTitle(R.string.studios_prices)
        // The empty-list message is marked as a polite live region, so accessibility services
        // announce it when it appears.
        if (services.isEmpty()) {
            Text(
                stringResource(R.string.studios_no_prices),
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                color = InUCarPalette.secondaryText,
                style = InUCarType.support,
            )
        } else {
            InUCarCard(Modifier.fillMaxWidth()) {
                services.forEachIndexed { index, service ->
                    if (index > 0) HorizontalDivider(color = InUCarPalette.separator)
                    // Top alignment keeps the price level with the first line of a service name
                    // that wraps.
                    Row(
                        Modifier.fillMaxWidth().padding(vertical = InUCarSpacing.m)
                            .semantics(mergeDescendants = true) {},
                        horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Text(
                            text = service.name,
                            modifier = Modifier.weight(1f),
                            style = InUCarType.support,
                        )
                        // With fill set to false the price takes only the width it needs, up to
                        // its weighted share, and the service name gets the rest.
                        Text(
                            text = studioPrice(service.priceRubles, service.isFrom),
                            modifier = Modifier.weight(0.65f, fill = false),
                            textAlign = TextAlign.End,
                            color = InUCarPalette.gold,
                            style = InUCarType.dataMedium,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun StudioSectionTitle(label: Int) {
    // Heading semantics let screen-reader users jump between the about and price sections.
    StudioEyebrow(
        text = stringResource(label),
        modifier = Modifier.semantics { heading() },
    )
}
