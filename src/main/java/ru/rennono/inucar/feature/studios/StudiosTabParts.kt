/*
 * Compose screens for the Studios tab. StudiosTab reads the view model's `page` and `selected`
 * flows and picks what to show: a non-null page always wins, then an open studio's detail, else
 * the directory. studioDirectoryItems turns the directory state into grid rows. The remaining
 * functions format distance, place, route target and logo for the cards. All state lives in
 * StudiosViewModel, and the screens only pass its methods down as callbacks, so these functions
 * hold no state of their own beyond remembered UI objects.
 */
package ru.rennono.inucar.feature.studios

import android.graphics.BitmapFactory
import android.text.format.DateUtils
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import java.util.Locale
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.account.currentAppLanguage
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarRadius
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateAction
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarStateLayout
import ru.rennono.inucar.ui.design.InUCarType

/**
 * Root of the Studios tab: the directory, a studio's page, the tariff, compare, "inside" and
 * trial pages, and the guest messages entry. [onOpenWorkspace] shows for a studio account
 * ([invitationAllowed] false): it enters the studio workspace.
 */
@Composable
fun StudiosTab(
    modifier: Modifier,
    accessToken: suspend () -> String?,
    onOpenWorkspace: () -> Unit,
    accountEmail: String?,
    accountId: String?,
    invitationAllowed: Boolean,
    report: (suspend (suspend (String) -> Unit) -> Unit)?,
    demo: Boolean,
    onOpenChat: (() -> Unit)?,
    memberStudio: Boolean?,
    signedIn: Boolean,
) {
    // viewModel() hands back the same instance for this owner on every recomposition, so searches,
    // the open studio and the trial draft outlive recomposition.
    val model: StudiosViewModel = viewModel()
    // These flows are collected only while the lifecycle is at least started, so the tab does not
    // recompose in the background.
    val page by model.page.collectAsStateWithLifecycle()
    val selected by model.selected.collectAsStateWithLifecycle()
    val trial by model.trial.collectAsStateWithLifecycle()
    val record by model.record.collectAsStateWithLifecycle()
    // The grid state is remembered here rather than inside the directory, so the scroll position
    // is kept while a studio's detail replaces the grid and comes back on return.
    val gridState = rememberLazyGridState()
    // This runs again whenever the account id changes. ensureTrial returns at once if its session
    // is already bound to that account, so repeated runs are harmless.
    LaunchedEffect(accountId) { model.ensureTrial(accountId) }
    // This is keyed on the session as well, so the account email is offered again after a rebind.
    // suggestEmail never overwrites an email already in the draft.
    LaunchedEffect(trial.session, accountEmail) { if (trial.session != null) model.suggestEmail(accountEmail) }
    // Back is intercepted only while a page or a studio is open. model.back() closes the page
    // first, then the studio. At the root, the system handles back.
    BackHandler(enabled = page != null || selected != null) { model.back() }
    // The permission dialog's answer feeds toggleNearby, which either turns nearby on or moves to
    // the Permission or Denied state.
    val requestLocation = rememberStudioLocationPermissionRequest { granted -> model.toggleNearby(granted) }
    // Demo mode forces the invitation off, whatever invitationAllowed says.
    val showInvitation = showsStudioInvitation(invitationAllowed && !demo, signedIn, accountId, memberStudio)
    val onBack: () -> Unit = { model.back() }
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        // Pages sit above the studio detail. A page opened while a studio is selected covers it,
        // and back then returns to that studio.
        when (page) {
            null -> {
                val id = selected
                if (id == null) {
                    Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
                        // A studio account cannot be invited, so it gets the entry to its own
                        // workspace instead.
                        if (!invitationAllowed) {
                            InUCarButton(stringResource(R.string.sw_nav_your_studio), onOpenWorkspace, style = InUCarButtonStyle.Secondary)
                        }
                        // Without a record, a placeholder with submittedAt = 0 is passed, which
                        // the join card treats as "no lead sent". The messages action uses
                        // onOpenChat when it is given; only when it is null does the in-tab Chat
                        // page open.
                        StudiosDirectory(
                            model, gridState, record ?: StudioTrialRecord("", "", StudioTariff.Unknown, submittedAt = 0),
                            showInvitation, { onOpenChat?.invoke() ?: model.openPage(StudioPage.Chat) }, Modifier.fillMaxSize(), requestLocation,
                        )
                    }
                } else {
                    // Detail and preview are collected only in this branch, so they are read only
                    // while a studio is open.
                    val detail by model.detail.collectAsStateWithLifecycle()
                    val preview by model.preview.collectAsStateWithLifecycle()
                    StudioDetailScreen(
                        detail = detail,
                        preview = preview,
                        accountId = accountId,
                        api = model.api,
                        accessToken = accessToken,
                        withReportSession = report,
                        onBack = onBack,
                        onRetry = model::retryStudio,
                        onBlock = model::blockStudio,
                        modifier = Modifier.fillMaxSize(),
                    )
                }
            }
            // The tariff flow stores an enum name set by selectTariff, so valueOf always finds it.
            StudioPage.Tariffs -> {
                val tariffName by model.tariff.collectAsStateWithLifecycle()
                StudioTariffsScreen(StudioTariff.valueOf(tariffName), model::chooseTariff, { model.openPage(StudioPage.Compare) }, model::openTariffDetail, onBack)
            }
            StudioPage.Compare -> StudioCompareScreen(onBack)
            // The form can submit only once the trial is bound to a session (ready) and no send is
            // in progress.
            StudioPage.TrialForm -> StudioTrialFormScreen(trial, trial.ready && !trial.sending, onBack, Modifier.fillMaxSize(), model::updateTrialDraft, model::submitTrial)
            StudioPage.TrialStatus -> StudioTrialStatusScreen(record, { model.openPage(StudioPage.Inside) }, { model.openPage(StudioPage.Tariffs) }, null, onBack, Modifier.fillMaxSize())
            StudioPage.Inside -> StudioInsideScreen(onBack)
            // Because back is passed as onRetry, StudioStatus renders this as an Error state whose
            // action button leaves the page.
            StudioPage.Chat -> StudioStatus(R.string.studios_messages, R.string.studios_report_sign_in, onBack)
        }
    }
}

/** Grid items of the directory: search panel, invitation, messages entry, load state, studio cards, unblock. */
internal fun LazyGridScope.studioDirectoryItems(
    showInvitation: Boolean,
    showEntry: Boolean,
    columns: Int,
    query: String,
    city: String,
    nearby: NearbyState,
    directory: StudiosLoad<List<PublicStudio>>,
    record: StudioTrialRecord,
    hasSearch: Boolean,
    studio: PublicStudio?,
    studios: List<PublicStudio>,
    blocked: Set<String>,
    onSearch: () -> Unit,
    requestLocationPermission: () -> Unit,
    model: StudiosViewModel,
    focusManager: FocusManager,
    haptic: HapticFeedback,
    onOpenMessages: () -> Unit,
) {
    // maxLineSpan equals the current column count, so rows given `full` take the whole width.
    // Studio cards below get one cell each.
    val full: androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope.() -> GridItemSpan = { GridItemSpan(maxLineSpan) }
    item(key = "search", span = full) {
        StudioSearchPanel(
            query, city, model::setQuery, model::setCity, nearby, columns > 1, onSearch,
            onNearby = {
                focusManager.clearFocus()
                if (nearby == NearbyState.Off || nearby == NearbyState.Denied) requestLocationPermission() else model.toggleNearby()
            },
        )
    }
    if (showInvitation) {
        item(key = "join", span = full) {
            // The placeholder record (submittedAt 0) becomes null here, so the card shows its
            // first-time state.
            StudioJoinCard(record.takeIf { it.submittedAt > 0 }, studioJoinHandler(model))
        }
    }
    item(key = "messages", span = full) {
        InUCarButton(stringResource(R.string.studios_messages), onOpenMessages, style = InUCarButtonStyle.Text)
    }
    // Loading and Failed each replace the list with one full-width row. Ready adds an optional
    // timestamp and an empty notice above the cards.
    when (directory) {
        StudiosLoad.Loading -> item(key = "loading", span = full) { StudioLoading(R.string.studios_directory_loading) }
        is StudiosLoad.Failed -> item(key = "failed", span = full) {
            // The error's message is a string resource id. Retry reruns the search through
            // onSearch.
            StudioStatus(R.string.studios_directory_error_title, directory.error.message, onSearch)
        }
        is StudiosLoad.Ready -> {
            directory.receivedAt?.let { time -> item(key = "received", span = full) { StudioReceivedAt(time) } }
            // The wording depends on hasSearch: with filters the user is told to change them,
            // otherwise the catalog itself is empty.
            if (studios.isEmpty()) item(key = "empty", span = full) {
                StudioStatus(R.string.studios_empty, if (hasSearch) R.string.studios_empty_filters else R.string.studios_empty_catalog)
            }
        }
    }
    // The recommended studio is pinned above the list under an "entry:" key.
    if (showEntry && studio != null) {
        item(key = "entry:${studio.publicId}", span = full) {
            StudioDirectoryCard(studio, model.api, recommended = true) { model.openStudio(studio.publicId) }
        }
    }
    // While the pinned entry shows, that studio is dropped from the list, so it appears once.
    // Example: entry X shown, list [X, Y] becomes [Y]. With no entry or a null studio, every item
    // is kept.
    items(studios.filter { it.publicId != studio?.publicId || !showEntry }, key = { it.publicId }) { item ->
        StudioDirectoryCard(item, model.api) { model.openStudio(item.publicId) }
    }
    // The button carries the count of blocked studios and clears them all.
    if (blocked.isNotEmpty()) {
        item(key = "unblock", span = full) {
            InUCarButton(stringResource(R.string.studios_unblock, blocked.size), studioUnblockHandler(model), style = InUCarButtonStyle.Text)
        }
    }
}

/** One column per 320 dp of the (font-scaled) width, two or three on wide screens. */
fun studioDirectoryColumns(availableDp: Float, fontScale: Float): Int =
    (availableDp / (320f * fontScale.coerceAtLeast(1f))).toInt().coerceIn(1, 3)

/**
 * The join card decides which page to open; the model only sets it.
 */
internal fun studioJoinHandler(model: StudiosViewModel): (StudioPage) -> Unit = model::onJoin

/**
 * This clears the whole blocklist, not one studio.
 */
internal fun studioUnblockHandler(model: StudiosViewModel): () -> Unit = model::unblockAll

/**
 * This returns the value at the moment of the call.
 */
internal fun blockedStudios(state: State<out Set<String>>): Set<String> = state.value

/** A state line: loading without an explanation or retry, an error with a retry, else empty. */
@Composable
fun StudioStatus(
    label: Int,
    explanation: Int? = null,
    onRetry: (() -> Unit)? = null,
    layout: InUCarStateLayout? = InUCarStateLayout.Card,
) {
    // The kind follows the arguments. A retry means Error. No explanation means Loading. An
    // explanation without a retry means Empty. Example: label plus studios_empty_filters gives
    // Empty.
    val kind = when {
        onRetry != null -> InUCarStateKind.Error
        explanation == null -> InUCarStateKind.Loading
        else -> InUCarStateKind.Empty
    }
    // The retry button text is fixed and shown only for the Error kind.
    InUCarState(
        kind,
        stringResource(label),
        message = explanation?.let { stringResource(it) },
        layout = layout,
        action = onRetry?.let { InUCarStateAction(stringResource(R.string.swb_retry), it) },
    )
}

@Composable
fun StudioLoading(label: Int) {
    InUCarState(InUCarStateKind.Loading, stringResource(label))
}

/** When the shown list or card was received, e.g. "Обновлено 5 минут назад". */
@Composable
fun StudioReceivedAt(receivedAt: Long) {
    // The text is measured against the clock at composition time, in minutes at the finest. It
    // does not advance until the composable recomposes.
    val relative = DateUtils.getRelativeTimeSpanString(receivedAt, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString()
    Text(stringResource(R.string.studios_received_at, relative), style = InUCarType.support, color = InUCarPalette.secondaryText)
}

@Composable
fun StudioDistance(distanceKm: Double?) {
    // Nothing is drawn when the distance is missing or invalid.
    studioDistanceText(distanceKm)?.let { Text(it, style = InUCarType.support, color = InUCarPalette.secondaryText) }
}

@Composable
fun studioDistanceText(distanceKm: Double?): String? {
    // Null, NaN, infinite and negative distances all yield null.
    val km = distanceKm?.takeIf { it.isFinite() && it >= 0 } ?: return null
    // Under 1 km the distance is shown in whole meters, truncated: 0.4567 km gives 456 m.
    // Otherwise it uses one decimal in Russian formatting: 12.34 gives "12,3".
    return if (km < 1) {
        stringResource(R.string.studios_distance_meters, (km * 1000).toInt())
    } else {
        stringResource(R.string.studios_distance_km, String.format(Locale.forLanguageTag("ru-RU"), "%.1f", km))
    }
}

/**
 * City and address are trimmed and blanks dropped: (" Kazan ", "") gives "Kazan".
 */
fun studioPlace(studio: PublicStudio): String =
    listOf(studio.city, studio.address).map(String::trim).filter(String::isNotEmpty).joinToString(", ")

/** Where a route leads: the point when known, else the address. */
fun studioRouteDestination(studio: PublicStudio): String? {
    // The point is used only when both coordinates are present, written as "lat,lon".
    if (studio.lat != null && studio.lon != null) return "${studio.lat},${studio.lon}"
    // With no coordinates and no place, there is no destination and null is returned.
    return studioPlace(studio).ifEmpty { null }
}

@Composable
fun StudioEyebrow(text: String, modifier: Modifier = Modifier) {
    // Upper-casing uses the Russian locale, so the result does not depend on the device language.
    Text(text.uppercase(Locale.forLanguageTag("ru-RU")), modifier, style = InUCarType.eyebrow, color = InUCarPalette.secondaryText)
}

/** The studio's logo from the directory, or its initials until (or unless) one loads. */
@Composable
fun StudioLogo(studio: PublicStudio, api: StudiosApi, modifier: Modifier = Modifier) {
    // Keyed on id and hasLogo, so recomposition reuses the same flow instead of restarting the
    // load. Bytes that BitmapFactory cannot decode map to null and keep the initials.
    val logo by remember(studio.publicId, studio.hasLogo) {
        if (studio.hasLogo) api.logo(studio.publicId) { bytes -> BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap() }
        else kotlinx.coroutines.flow.flowOf(null)
    }.collectAsState(null as ImageBitmap?)
    // Clipping comes before the background, so the fill is rounded too.
    Box(modifier.clip(RoundedCornerShape(InUCarRadius.card)).background(InUCarPalette.raised), contentAlignment = Alignment.Center) {
        // The delegated state is copied to a local so the null check can smart-cast it.
        val image = logo
        if (image != null) {
            Image(image, studio.name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            // For a name without letters or digits the monogram is "", leaving an empty tile.
            Text(studioMonogram(studio.name, currentAppLanguage()), style = InUCarType.heading, color = InUCarPalette.gold)
        }
    }
}

@Composable
fun StudioIdentity(studio: PublicStudio, api: StudiosApi, digitalSize: Dp, verification: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.m), verticalAlignment = Alignment.CenterVertically) {
        // The logo is a square of digitalSize beside the name and verification line.
        StudioLogo(studio, api, Modifier.size(digitalSize))
        Column {
            Text(studio.name, style = InUCarType.title)
            Text(verification, style = InUCarType.support, color = InUCarPalette.gold)
        }
    }
}

@Composable
fun MgkShowcaseCaption() {
    Column {
        Text(stringResource(R.string.studios_showcase_status), style = InUCarType.heading)
        Text(stringResource(R.string.studios_showcase_rating_note), style = InUCarType.support, color = InUCarPalette.secondaryText)
    }
}

/** The date field already writes its dots into the text, so it is shown as typed. */
val DDMMYYYYVisualTransformation: VisualTransformation =
    VisualTransformation { text -> TransformedText(AnnotatedString(text.text), OffsetMapping.Identity) }
