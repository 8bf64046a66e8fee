/*
 * Shows the user's saved purchase-candidate dossiers and lets them create one from a VIN, open one
 * in the classic dossier view, promote it to a vehicle or remove it. Candidate records and the
 * dossier header are observed as flows, and the list is filtered with the owned dossier id and the
 * current time. A freshly saved candidate is kept in local state until the observed list contains
 * it, so it can be opened at once. A timer effect advances a state clock at the earliest expiry.
 * candidateSnapshot builds the JSON shape that the list reads back.
 */
package ru.rennono.inucar.feature.dossier

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.time.Duration
import java.time.Instant
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import ru.rennono.inucar.R
import ru.rennono.inucar.data.Vehicle
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.data.sync.RecordKinds
import ru.rennono.inucar.data.sync.SyncRecord
import ru.rennono.inucar.feature.garage.maskedOwnerVin
import ru.rennono.inucar.feature.handbook.VinDecoder
import ru.rennono.inucar.ui.GarageDesignHeader
import ru.rennono.inucar.ui.GarageDesignPage
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarType

/**
 * accessToken is only passed through to ClassicDossierScreen, and onPromoted receives the Vehicle
 * returned by promoteCandidate.
 */
@Composable
fun FutureCarScreen(
    local: LocalRecords,
    showRussianServices: Boolean,
    accessToken: suspend () -> String?,
    onPromoted: (Vehicle) -> Unit,
    onBack: () -> Unit
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val candidateKey = RecordKinds.item("dossier", "candidates")
    val candidates by remember(local) { local.observe(candidateKey) }
        .collectAsStateWithLifecycle(emptyList())
    val ownedRecords by remember(local) { local.observe("dossier") }
        .collectAsStateWithLifecycle(emptyList())
    // ownedId is null when there is no header record or its payload has no owned dossier id.
    val ownedId = ownedRecords.firstOrNull { it.id == RecordKinds.headerId("dossier") }
        ?.payload?.ownedDossier()?.textAt("id")
    // fallbackNow is state, so writing it from the expiry timer forces a recomposition. Taking the
    // max keeps the filtering time from ever falling behind the moment the timer fired.
    val instantNow = Instant.now()
    var fallbackNow by remember { mutableStateOf(instantNow) }
    val now = maxOf(instantNow, fallbackNow)
    val visible = candidates.mapNotNull { it.payload?.objectAt("item") }
        .filter { isVisibleCandidate(it, ownedId, now) }
    // The MutableState holders are kept alongside the delegated vars so saveCandidate can write
    // them from a coroutine. Selection and VIN survive configuration changes through
    // rememberSaveable, while pending, busy and error reset.
    val selectedState = rememberSaveable { mutableStateOf<String?>(null) }
    var selectedId by selectedState
    val pendingState = remember { mutableStateOf<JsonObject?>(null) }
    var pendingCandidate by pendingState
    val vinState = rememberSaveable { mutableStateOf("") }
    var vin by vinState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val errorState = remember { mutableStateOf<Int?>(null) }
    var error by errorState
    // pendingId is null when nothing is pending, so observedSave is true only if some visible item
    // also has a null id.
    val pendingId = pendingCandidate?.textAt("id")
    val observedSave = visible.any { it.textAt("id") == pendingId }
    // Drop the local copy once the saved candidate shows up in the observed list.
    LaunchedEffect(observedSave) {
        if (observedSave) pendingCandidate = null
    }
    // The pending copy is shown only while it passes the same visibility check as the observed
    // items.
    val pending = pendingCandidate?.takeIf { isVisibleCandidate(it, ownedId, now) }
    val current = (visible + listOfNotNull(pending))
    // Recompose when the earliest candidate expires so it drops out of the list.
    LaunchedEffect(current.mapNotNull(::candidateExpiry).minOrNull()) {
        val next = current.mapNotNull(::candidateExpiry).minOrNull() ?: return@LaunchedEffect
        // Duration.between can throw on overflow, which falls back to a near-maximum wait. The
        // clamp turns an already past expiry into 0. The +1 ms makes the timer wake strictly after
        // expiry, and MAX-1 keeps that +1 from overflowing. For example, an expiry 500 ms away
        // gives delay(501), and a past one gives delay(1).
        val remaining = runCatching { java.time.Duration.between(Instant.now(), next).toMillis() }
            .getOrDefault(Long.MAX_VALUE - 1).coerceIn(0, Long.MAX_VALUE - 1)
        delay(remaining + 1)
        fallbackNow = Instant.now()
    }
    // The observed copy is preferred over the pending one when both carry the selected id.
    val saved = selectedId?.let { id ->
        visible.firstOrNull { it.textAt("id") == id } ?: pending?.takeIf { it.textAt("id") == id }
    }
    if (saved != null) {
        // An opened candidate replaces the whole list screen. Going back clears both the selection
        // and any pending copy.
        ClassicDossierScreen(
            dossier = saved,
            title = R.string.garage_future_result,
            showRussianServices = showRussianServices,
            local = local,
            accessToken = accessToken,
            onBack = {
                selectedId = null
                pendingCandidate = null
            }
        )
        return
    }
    // The back handler is registered only while the list, not a dossier, is composed.
    BackHandler(onBack = onBack)
    GarageDesignPage {
        GarageDesignHeader(R.string.garage_future_title, onBack)
        InUCarCard(Modifier.fillMaxWidth()) {
            Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.m)) {
                Text(stringResource(R.string.garage_future_input_title), style = InUCarType.heading)
                OutlinedTextField(vin, {
                    // Input is capped at 40 characters, and any edit clears the previous error.
                    vin = it.take(40)
                    error = null
                }, Modifier.fillMaxWidth(), enabled = !busy, label = { Text("VIN") },
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Characters,
                        autoCorrectEnabled = false
                    ),
                    singleLine = true)
                error?.let { InUCarState(InUCarStateKind.Error, stringResource(it)) }
                InUCarButton(stringResource(R.string.garage_future_create), {
                    // busy is raised before launching, and the VIN is captured so that later edits
                    // cannot change what is saved.
                    busy = true
                    val requestedVin = vin
                    scope.launch {
                        saveCandidate(local, context, requestedVin, errorState, pendingState, selectedState, vinState, busyState)
                    }
                }, enabled = !busy && vin.isNotBlank())
            }
        }
        // The list and the empty state use only observed candidates; a pending copy is not listed
        // here.
        if (visible.isEmpty()) {
            InUCarState(InUCarStateKind.Empty, stringResource(R.string.garage_future_empty))
        }
        visible.forEach { item ->
            val id = item.textAt("id") ?: return@forEach
            InUCarCard(Modifier.fillMaxWidth()) {
                Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs)) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = InUCarLayout.minimumTarget)
                            .clickable(role = Role.Button) { selectedId = id },
                        verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs)
                    ) {
                        // The heading is the value of the "Марка" entry in the identity section,
                        // the label that candidateSnapshot writes. Anything missing along that
                        // path falls back to the unknown string.
                        val identity = item.arrayAt("sections").orEmpty()
                            .filterIsInstance<JsonObject>()
                            .firstOrNull { it.textAt("kind") == "identity" }
                            ?.arrayAt("entries").orEmpty()
                            .filterIsInstance<JsonObject>()
                            .firstOrNull { it.textAt("label") == "Марка" }
                            ?.textAt("value") ?: stringResource(R.string.garage_future_unknown)
                        Text(identity, style = InUCarType.heading)
                        Text(maskedOwnerVin(item.textAt("vin").orEmpty()), style = InUCarType.dataSmall)
                        Text(
                            dossierCheckedLabel(item.textAt("updatedAt")),
                            color = InUCarPalette.secondaryText,
                            style = InUCarType.label
                        )
                    }
                    InUCarButton(
                        stringResource(R.string.garage_future_promote),
                        {
                            busy = true
                            error = null
                            scope.launch {
                                try {
                                    // The record is reread from storage rather than taken from the
                                    // composed list, and the candidate is rechecked against the
                                    // time at the click. A missing record, a missing item or a
                                    // stale candidate all throw IllegalStateException so that they
                                    // share the current-only message.
                                    val record = local.observe(RecordKinds.item("dossier", "candidates")).first()
                                        .firstOrNull { it.payload?.objectAt("item")?.textAt("id") == id }
                                    val latest = record?.payload
                                        ?: throw IllegalStateException()
                                    val candidate = latest.objectAt("item")
                                        ?: throw IllegalStateException()
                                    if (!isCurrentCandidate(candidate, Instant.now())) {
                                        throw IllegalStateException()
                                    }
                                    onPromoted(local.promoteCandidate(id))
                                } catch (error: CancellationException) {
                                    throw error
                                } catch (_: IllegalStateException) {
                                    error = R.string.garage_future_current_only
                                } catch (_: Exception) {
                                    error = R.string.dossier_cache_unavailable
                                } finally {
                                    // busy is cleared on every path, including failure and
                                    // cancellation.
                                    busy = false
                                }
                            }
                        },
                        style = InUCarButtonStyle.Text,
                        enabled = !busy
                    )
                    InUCarButton(
                        stringResource(R.string.garage_future_remove),
                        {
                            busy = true
                            scope.launch {
                                try {
                                    // Nothing is removed from the UI directly; the card goes away
                                    // when the observed candidate flow emits without it.
                                    local.delete(candidateKey, id)
                                } catch (error: CancellationException) {
                                    throw error
                                } catch (_: Exception) {
                                    error = R.string.dossier_cache_unavailable
                                } finally {
                                    busy = false
                                }
                            }
                        },
                        style = InUCarButtonStyle.Text,
                        enabled = !busy
                    )
                }
            }
        }
        // The expiry note appears only when at least one candidate is listed.
        if (visible.isNotEmpty()) Text(stringResource(R.string.garage_future_expiry))
    }
}

/**
 * Builds a candidate with one identity section whose status is "partial". One provenance object,
 * stamped with now, is shared by the section and every entry. Decoder fields that are null produce
 * no entry, so a result with a manufacturer and country but no model years yields two entries.
 * Each entry gets a random UUID. createdAt and updatedAt are both now in ISO-8601 form from
 * Instant.toString, and vin holds the decoder's normalized form.
 */
internal fun candidateSnapshot(id: String, decoded: VinDecoder.Result, now: Instant): JsonObject {
    val source = JsonObject(mapOf(
        "sourceId" to JsonPrimitive("vin-decode"),
        "sourceName" to JsonPrimitive("Разбор VIN"),
        "checkedAt" to JsonPrimitive(now.toString())
    ))
    val entries = listOf("Марка" to decoded.manufacturer, "Страна" to decoded.country,
        "Модельный год" to decoded.modelYear?.toString(),
        "Возможный год" to decoded.alternativeModelYear?.toString())
        .mapNotNull { (label, value) ->
            value?.let {
                JsonObject(mapOf("id" to JsonPrimitive(UUID.randomUUID().toString()),
                    "label" to JsonPrimitive(label),
                    "value" to JsonPrimitive(it), "provenance" to source))
            }
        }
    return JsonObject(mapOf("id" to JsonPrimitive(id),
        "purpose" to JsonPrimitive("purchaseCandidate"),
        "vin" to JsonPrimitive(decoded.normalized),
        "createdAt" to JsonPrimitive(now.toString()),
        "updatedAt" to JsonPrimitive(now.toString()),
        "sections" to JsonArray(listOf(JsonObject(mapOf(
            "kind" to JsonPrimitive("identity"), "status" to JsonPrimitive("partial"),
            "entries" to JsonArray(entries), "provenance" to source,
            "hasConflict" to JsonPrimitive(false)
    ))))))
}
