/*
 * Edits a studio's public profile in Compose: tier and storage are checked first, then the server
 * copy is loaded through StudioPublicProfileApi and turned into an editable draft. The loaded
 * profile and the draft are kept separately in rememberSaveable as JSON strings, so the status
 * card shows the server copy while the form edits the draft. Every edit replaces the draft with a
 * copy. Saving validates the draft against the service catalog, sends its payload in a coroutine
 * and, while that runs, disables the controls through the saving flag.
 */
package ru.rennono.inucar.feature.studiowork.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.input.KeyboardType
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import ru.rennono.inucar.data.StudioAccount
import ru.rennono.inucar.data.apiJson
import ru.rennono.inucar.feature.studiowork.StudioCompany
import ru.rennono.inucar.feature.studiowork.StudioService
import ru.rennono.inucar.feature.studiowork.team.studioRubles
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarCardSkeleton
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarStateAction
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarType
import ru.rennono.inucar.ui.design.inUCarBrandText
import ru.rennono.inucar.R

/**
 * Stores the draft as a JSON string through apiJson. A null draft makes save return null, so
 * nothing is stored and the initial null comes back after recreation.
 */
private val DraftSaver = Saver<StudioProfileDraft?, String>(
    save = { value -> value?.let { apiJson.encodeToString(StudioProfileDraft.serializer(), it) } },
    restore = { apiJson.decodeFromString(StudioProfileDraft.serializer(), it) },
)

/**
 * Same JSON approach for the last server copy; because api is a plain remember, the load effect
 * runs again after recreation and replaces this value anyway.
 */
private val ProfileSaver = Saver<PublicProfile?, String>(
    save = { value -> value?.let { apiJson.encodeToString(PublicProfile.serializer(), it) } },
    restore = { apiJson.decodeFromString(PublicProfile.serializer(), it) },
)

/**
 * Редактор публичной страницы СТО: опубликованность, контакты, точка на карте и набор услуг.
 * Черновик переживает поворот и уход в фон.
 */
@Composable
fun StudioPublicProfileScreen(
    studio: StudioAccount,
    company: StudioCompany,
    services: List<StudioService>,
    accessToken: suspend () -> String?,
    mapContent: (@Composable (StudioProfilePoint?, (StudioProfilePoint?) -> Unit) -> Unit)? = null,
) {
    // Публичная страница доступна только тарифу max с серверным хранением
    val gated = studio.tier != "max" || studio.storage != "server"
    // Either condition blocks the editor; the message names the first reason, e.g. tier "max" with
    // storage "local" shows swb_profile_server, while any other tier shows swb_profile_max_only.
    if (gated) {
        StudioPanel {
            InUCarCard(Modifier.fillMaxWidth()) {
                InUCarState(
                    kind = InUCarStateKind.Empty,
                    title = stringResource(
                        if (studio.tier != "max") R.string.swb_max_only else R.string.swb_profile_server,
                    ),
                )
            }
        }
        // Returning here means no API object is built and no load starts for gated studios.
        return
    }
    // The HTTP client is created once, but its token lambda reads the newest accessToken through
    // this updated state, so a new token provider takes effect without rebuilding api or
    // restarting the load.
    val current by rememberUpdatedState(accessToken)
    val api = remember { StudioPublicProfileApi(StudioHttp(accessToken = { current() })) }
    // Read inside the load effect so the draft is built from the latest company and catalog
    // without making them effect keys.
    val companyData by rememberUpdatedState(company)
    val catalog by rememberUpdatedState(services)
    val scope = rememberCoroutineScope()
    var profile by rememberSaveable(stateSaver = ProfileSaver) { mutableStateOf<PublicProfile?>(null) }
    var draft by rememberSaveable(stateSaver = DraftSaver) { mutableStateOf<StudioProfileDraft?>(null) }
    // Incrementing this counter is the only way to rerun the load, since it is a key of the effect
    // below.
    var retry by remember { mutableIntStateOf(0) }
    // Holds a string resource id rather than text, so the message is resolved in composition.
    var loadError by remember { mutableStateOf<Int?>(null) }
    var saveError by remember { mutableStateOf<Int?>(null) }
    var issues by remember { mutableStateOf<List<ProfileIssue>>(emptyList()) }
    var saving by remember { mutableStateOf(false) }
    // Runs on first composition and on every retry; clearing loadError first brings back the
    // skeleton while the first load is pending.
    LaunchedEffect(api, retry) {
        loadError = null
        try {
            val loaded = api.load()
            profile = loaded
            // The draft is created only once, so a retry or a reload after recreation refreshes
            // profile but keeps unsaved edits.
            if (draft == null) {
                draft = StudioProfileDraft.from(loaded, companyData, catalog)
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            loadError = profileError(cause, true)
        }
    }
    StudioPanel {
        val value = draft
        // Without a draft there is nothing to edit: show a skeleton while loading or an error card
        // with retry, then stop the panel.
        if (value == null) {
            val currentError = loadError
            InUCarCard(Modifier.fillMaxWidth()) {
                if (currentError == null) {
                    val loadingDescription = stringResource(R.string.loading)
                    InUCarCardSkeleton(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clearAndSetSemantics { contentDescription = loadingDescription },
                    )
                } else {
                    InUCarState(
                        kind = InUCarStateKind.Error,
                        title = stringResource(currentError),
                        action = InUCarStateAction(stringResource(R.string.swb_retry)) { retry++ },
                    )
                }
            }
            return@StudioPanel
        }
        // The status comes from the server copy, not the draft, so it changes only after a load or
        // a successful save.
        val status = profileStatus(profile)
        InUCarCard(Modifier.fillMaxWidth()) {
            Text(inUCarBrandText(stringResource(status.title)), style = InUCarType.heading, color = InUCarPalette.gold)
            Text(inUCarBrandText(stringResource(status.detail)), style = InUCarType.support, color = InUCarPalette.secondaryText)
        }
        // A reload that fails after a draft exists shows its error inline and keeps the form
        // usable.
        loadError?.let {
            InUCarState(kind = InUCarStateKind.Error, title = stringResource(it))
            InUCarButton(stringResource(R.string.swb_retry), { retry++ }, style = InUCarButtonStyle.Text, enabled = !saving)
        }
        InUCarCard(Modifier.fillMaxWidth()) {
            // The whole row is toggleable with the Switch role; the Switch itself has no handler,
            // so a tap anywhere on the row flips published once.
            ListItem(
                headlineContent = { Text(stringResource(R.string.swb_profile_published)) },
                modifier = Modifier.toggleable(
                    value = value.published,
                    enabled = !saving,
                    role = Role.Switch,
                    onValueChange = { draft = value.copy(published = it) },
                ),
                supportingContent = { Text(stringResource(R.string.swb_profile_published_hint)) },
                trailingContent = {
                    Switch(checked = value.published, onCheckedChange = null, enabled = !saving)
                },
                colors = studioSettingsListColors(),
            )
        }
        Text(stringResource(R.string.swb_profile_contacts), style = InUCarType.heading)
        // Each field writes a copy of the draft snapshot taken in this composition, changing only
        // its own property.
        ProfileField(value.name, R.string.swb_profile_name, R.string.swb_profile_name_placeholder, !saving) { draft = value.copy(name = it) }
        ProfileField(value.city, R.string.swb_profile_city, R.string.swb_profile_city_placeholder, !saving) { draft = value.copy(city = it) }
        ProfileField(value.address, R.string.swb_profile_address, R.string.swb_profile_address_placeholder, !saving) { draft = value.copy(address = it) }
        ProfileField(value.phone, R.string.swb_profile_phone, R.string.swb_profile_phone_placeholder, !saving, KeyboardType.Phone) { draft = value.copy(phone = it) }
        ProfileField(value.hours, R.string.swb_profile_hours, R.string.swb_profile_hours_placeholder, !saving) { draft = value.copy(hours = it) }
        // A point exists only when both coordinates are set; one coordinate alone is shown as no
        // point.
        val point = if (value.lat != null && value.lon != null) StudioProfilePoint(value.lat!!, value.lon!!) else null
        InUCarCard(Modifier.fillMaxWidth()) {
            Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s), horizontalAlignment = Alignment.Start) {
                // A selection sets lat and lon together, and null clears both.
                StudioPublicProfileMap(
                    value.city, value.address, point, !saving,
                    { selected -> draft = value.copy(lat = selected?.lat, lon = selected?.lon) },
                    mapContent,
                )
            }
        }
        // The counter counts code points, so a character outside the basic plane, such as an
        // emoji, counts as one, not two UTF-16 units.
        OutlinedTextField(
            value = value.about,
            onValueChange = { draft = value.copy(about = it) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !saving,
            label = { Text(stringResource(R.string.swb_profile_about)) },
            placeholder = { Text(stringResource(R.string.swb_profile_about_placeholder)) },
            supportingText = { Text(stringResource(R.string.swb_profile_about_count, value.about.codePointCount(0, value.about.length))) },
            minLines = 3,
        )
        Text(stringResource(R.string.swb_profile_services), style = InUCarType.heading)
        if (services.isEmpty()) InUCarState(kind = InUCarStateKind.Empty, title = stringResource(R.string.swb_profile_empty_services)) else {
            Text(stringResource(R.string.swb_profile_selected, value.selected.size), color = InUCarPalette.secondaryText)
        }
        services.forEach { service ->
            key(service.id) {
                val selectedService = service.id in value.selected
                // At 50 selected ids the unchecked rows are disabled while checked ones stay
                // enabled, so the user can still deselect; the checkbox mirrors the same rule.
                ListItem(
                    modifier = Modifier.toggleable(
                        value = selectedService,
                        // в профиле не больше 50 услуг
                        enabled = !saving && (selectedService || value.selected.size < 50),
                        role = Role.Checkbox,
                        onValueChange = { checked ->
                            draft = value.copy(selected = if (checked) value.selected + service.id else value.selected - service.id)
                        },
                    ),
                    headlineContent = { Text(service.name.ifBlank { stringResource(R.string.swb_profile_no_name) }) },
                    supportingContent = {
                        val price = service.priceRubles?.takeIf { it >= 0 }?.let {
                            // A price is shown only when priceRubles is non-null and not negative:
                            // 1500 with isFromPrice uses the "from" template around
                            // studioRubles(1500), while -1 or null shows swb_profile_no_price.
                            if (service.isFromPrice) stringResource(R.string.swb_profile_from_price, studioRubles(it)) else studioRubles(it)
                        } ?: stringResource(R.string.swb_profile_no_price)
                        Text(price, color = InUCarPalette.gold, style = InUCarType.dataSmall)
                    },
                    leadingContent = {
                        Checkbox(checked = selectedService, onCheckedChange = null, enabled = !saving && (selectedService || value.selected.size < 50))
                    },
                    colors = studioSettingsListColors(),
                )
            }
        }
        // Issues come from the last save attempt and stay on screen until the next tap on save.
        issues.forEach { issue ->
            val fieldName = issue.field?.let { stringResource(it) }
            // The format arguments depend on the issue: none without a field, the field name alone
            // without a limit, or the field name and the limit.
            val message = when {
                fieldName == null -> stringResource(issue.message)
                issue.limit == null -> stringResource(issue.message, fieldName)
                else -> stringResource(issue.message, fieldName, issue.limit)
            }
            InUCarState(InUCarStateKind.Error, message)
        }
        saveError?.let {
            Text(stringResource(it))
        }
        InUCarButton(
            stringResource(if (saving) R.string.swb_saving else R.string.swb_save),
            {
                // The guard drops taps that arrive before recomposition has disabled the button.
                if (!saving) {
                    // Validation uses the current catalog; any issue stops the request before it
                    // is sent.
                    issues = value.issues(services)
                    saveError = null
                    if (issues.isEmpty()) {
                        saving = true
                        // The save runs in the composition's scope, so leaving the screen cancels
                        // it.
                        scope.launch {
                            try {
                                // The server's response becomes the new profile, and the draft is
                                // set to the snapshot that was sent.
                                profile = api.save(value.payload(services))
                                draft = value
                            } catch (cause: CancellationException) {
                                throw cause
                            } catch (cause: Exception) {
                                saveError = profileError(cause, false)
                            } finally {
                                // The form unlocks after success, failure or cancellation alike.
                                saving = false
                            }
                        }
                    }
                }
            },
            enabled = !saving,
        )
        Text(inUCarBrandText(stringResource(R.string.swb_profile_disclosure)), style = InUCarType.support, color = InUCarPalette.secondaryText)
        Text(stringResource(R.string.swb_profile_content_rules), style = InUCarType.label)
    }
}

/**
 * Single-line outlined field for the contact inputs; label and placeholder are string resource
 * ids, and the keyboard type is passed through.
 */
@Composable
private fun ProfileField(
    value: String,
    label: Int,
    placeholder: Int,
    enabled: Boolean,
    keyboard: KeyboardType = KeyboardType.Text,
    onValue: (String) -> Unit,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValue,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        label = { Text(stringResource(label)) },
        placeholder = { Text(stringResource(placeholder)) },
        keyboardOptions = KeyboardOptions(keyboardType = keyboard),
        singleLine = true,
    )
}

/**
 * Maps a failure to a message id; the error code is checked before the HTTP status, and any
 * exception that is not a StudioHttpError falls through to the generic load or save text. For
 * example, status 503 gives swb_profile_unavailable, and an IOException while loading gives
 * swb_profile_load_error.
 */
internal fun profileError(error: Exception, loading: Boolean): Int {
    val httpError = error as? StudioHttpError
    return when {
        httpError?.code == "invalid_profile" -> R.string.swb_profile_invalid
        httpError?.status == 401 -> R.string.swb_profile_unauthorized
        httpError?.status == 403 -> R.string.swb_profile_forbidden
        httpError?.status == 429 -> R.string.swb_profile_rate
        httpError?.status == 503 -> R.string.swb_profile_unavailable
        loading -> R.string.swb_profile_load_error
        else -> R.string.swb_profile_save_error
    }
}

/**
 * The studio's point on the map: the caller's map when it gives one, else the point's
 * coordinates; the point can be cleared.
 */
@Composable
private fun StudioPublicProfileMap(
    city: String,
    address: String,
    point: StudioProfilePoint?,
    enabled: Boolean,
    onSelect: (StudioProfilePoint?) -> Unit,
    mapContent: (@Composable (StudioProfilePoint?, (StudioProfilePoint?) -> Unit) -> Unit)?,
) {
    Text(stringResource(R.string.swb_profile_map), style = InUCarType.heading)
    // Trimmed, non-empty parts are joined, so city " Tver " with an empty address gives "Tver",
    // and with address "Lenina 1" gives "Tver, Lenina 1".
    val place = listOf(city, address).map(String::trim).filter(String::isNotEmpty).joinToString(", ")
    if (place.isNotEmpty()) Text(place, color = InUCarPalette.secondaryText, style = InUCarType.support)
    // The caller's map receives the current point; without one, the coordinates or an empty hint
    // are shown as text.
    if (mapContent != null) {
        // The map reports every tap; a disabled form ignores them.
        mapContent(point) { if (enabled) onSelect(it) }
    } else {
        // Locale.ROOT keeps a dot as the decimal separator on every device, e.g. 55.75 and 37.6
        // become "55.75000, 37.60000".
        Text(
            point?.let { String.format(java.util.Locale.ROOT, "%.5f, %.5f", it.lat, it.lon) }
                ?: stringResource(R.string.swb_profile_map_empty),
            color = InUCarPalette.secondaryText,
            style = InUCarType.support,
        )
    }
    // The clear button appears only when a point is set and follows the form's enabled state.
    if (point != null) {
        InUCarButton(stringResource(R.string.swb_profile_map_clear), { onSelect(null) }, enabled = enabled, style = InUCarButtonStyle.Text)
    }
}
