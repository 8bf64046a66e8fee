/*
 * Works out whether a garage vehicle still lacks its brand or model, runs recognition on its
 * stored photo and writes the recognized facts into the vehicle record, but only into empty
 * fields. VehicleRecognitionRow ties a run to the vehicle's VIN and photo hash. It writes the
 * results with a single edit through LocalRecords, and cancels if the vehicle, the photo or
 * isCurrent changes. VehiclePhotoRecognition holds the button, loading, failure and success state
 * and launches the work. recognizeVehiclePhoto turns reading, recognizing and applying into Empty,
 * Error or Applied, and rethrows cancellation.
 */
package ru.rennono.inucar.feature.garage

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import ru.rennono.inucar.R
import ru.rennono.inucar.data.Vehicle
import ru.rennono.inucar.data.VehicleInfo
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.data.local.RecordEdit
import ru.rennono.inucar.feature.dossier.textAt
import ru.rennono.inucar.ui.bodyStyles
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarType

/**
 * Recognition is wanted when the brand is null or blank, when isGaragePlantName accepts the brand,
 * or when the model name is missing.
 */
internal fun needsPhotoRecognition(info: VehicleInfo): Boolean =
    info.brand.isNullOrBlank() ||
        isGaragePlantName(info.brand.orEmpty()) ||
        info.modelName.isNullOrBlank()

/**
 * Fills only empty fields, so values already in the record are never overwritten. A body style is
 * added only if it is a key of bodyStyles. The map is empty when nothing qualifies.
 */
internal fun recognitionChanges(
    payload: JsonObject,
    facts: RecognizedVehicle,
): Map<String, String> = buildMap {
    val brand = payload.textAt("brand").orEmpty()
    if (brand.isBlank() || isGaragePlantName(brand)) {
        // A recognized make that is itself a plant name is dropped, so the brand stays empty.
        cleanRecognition(facts.make, 48)?.takeUnless(::isGaragePlantName)?.let { put("brand", it) }
    }
    if (payload.textAt("modelName").isNullOrBlank()) {
        cleanRecognition(facts.model, 64)?.let { put("modelName", it) }
    }
    if (payload.textAt("generation").isNullOrBlank()) {
        cleanRecognition(facts.generation, 40)?.let { put("generation", it) }
    }
    if (payload.textAt("bodyStyleRaw").isNullOrBlank() ||
        payload.textAt("bodyStyleRaw") == "unknown"
    ) {
        facts.body?.takeIf(bodyStyles::containsKey)?.let { put("bodyStyleRaw", it) }
    }
}

/**
 * Removes control characters, collapses runs of whitespace or Unicode separators into single
 * spaces, truncates to max and trims what truncation leaves. For example, "  Lada\tVesta " with
 * max 5 becomes "Lada Vesta", then "Lada ", then "Lada". The result is null when nothing remains.
 */
private fun cleanRecognition(value: String?, max: Int): String? =
    value.orEmpty()
        .filterNot(Char::isISOControl)
        .split(Regex("""\s+|\p{Z}+"""))
        .filter(String::isNotEmpty)
        .joinToString(" ")
        .take(max)
        .trimEnd()
        .ifBlank { null }

internal suspend fun recognizeVehiclePhoto(
    readPhoto: suspend () -> ByteArray?,
    recognize: suspend (ByteArray) -> RecognizedVehicle,
    onRecognized: suspend (RecognizedVehicle) -> List<String>,
): VehiclePhotoRecognitionResult = try {
    // A null or empty photo becomes an IOException, which the catch below turns into Error.
    val bytes = readPhoto()?.takeIf(ByteArray::isNotEmpty) ?: throw IOException("Missing photo")
    val recognized = recognize(bytes)
    // A result without any facts has nothing to save.
    val fields = if (recognized == RecognizedVehicle()) emptyList() else onRecognized(recognized)
    // Applied is returned only when onRecognized reports at least one written field.
    if (fields.isEmpty()) VehiclePhotoRecognitionResult.Empty else VehiclePhotoRecognitionResult.Applied(fields)
} catch (exception: CancellationException) {
    throw exception
} catch (exception: Exception) {
    VehiclePhotoRecognitionResult.Error
}

@Composable
internal fun VehicleRecognitionRow(
    local: LocalRecords,
    vehicle: Vehicle,
    needed: Boolean,
    recognize: suspend (ByteArray) -> RecognizedVehicle,
    isCurrent: () -> Boolean = { true },
    offline: Boolean = false,
) {
    // Without a photo hash there is nothing to recognize, so the row draws nothing.
    val photoSha256 = vehicle.info.photoSha256 ?: return
    val subject = RecognitionSubject(vehicle.info.vin, photoSha256)
    // Keying on the store, the vehicle id and the VIN plus photo subject discards the remembered
    // run state whenever any of them changes.
    key(local, vehicle.id, subject) {
        val context = LocalContext.current
        VehiclePhotoRecognition(
            needed = needed,
            readPhoto = remember(local, photoSha256, isCurrent) {
                {
                    // The isCurrent check comes before the blob read. It fails the run through
                    // cancellation rather than Error.
                    if (!isCurrent()) throw CancellationException("Vehicle owner changed")
                    local.blobs.read(photoSha256)
                }
            },
            recognize = recognize,
            offline = offline,
        ) { facts ->
            val callContext = coroutineContext
            // Set by the edit to the fields it actually wrote.
            var applied = emptyMap<String, String>()
            // The edit checks again against the record it is handed, because the vehicle may have
            // changed while recognition ran.
            val changes = local.updateTogether(
                edits = listOf(
                    RecordEdit("vehicle", vehicle.id) { current ->
                        callContext.ensureActive()
                        // A deleted vehicle cancels the run quietly instead of reporting a
                        // failure.
                        val payload = current?.payload ?: throw CancellationException("Vehicle no longer exists")
                        if (!isCurrent() ||
                            !subject.matches(payload.textAt("vin"), payload.textAt("photoSha256"))
                        ) {
                            throw CancellationException("Vehicle or photo changed")
                        }
                        // Kept outside the edit so that the labels returned below are exactly the
                        // fields this edit wrote.
                        applied = recognitionChanges(payload, facts)
                        JsonObject(payload + applied.mapValues { JsonPrimitive(it.value) }) to current.blobs
                    },
                ),
            ) { callContext.isActive && isCurrent() }
            // An empty result is treated as cancellation, so the launched coroutine ends silently
            // with no failure state.
            if (changes.isEmpty()) throw CancellationException("Vehicle owner changed")
            // Body style keys are shown through their string resource. getValue cannot miss,
            // because recognitionChanges only adds keys found in bodyStyles.
            applied.map { (key, value) ->
                when (key) {
                    "bodyStyleRaw" -> context.getString(bodyStyles.getValue(value))
                    else -> value
                }
            }
        }
    }
}

@Composable
internal fun VehiclePhotoRecognition(
    needed: Boolean,
    readPhoto: suspend () -> ByteArray?,
    recognize: suspend (ByteArray) -> RecognizedVehicle,
    enabled: Boolean = true,
    offline: Boolean = false,
    onRecognized: suspend (RecognizedVehicle) -> List<String>,
) {
    val scope = rememberCoroutineScope()
    val haptics = LocalHapticFeedback.current
    // Created once and kept across recompositions. It is used only when offline.
    val helperGateway = remember { VehicleRecognitionGateway.forGarage(managed = null) }
    // The remembered click lambda does not list onRecognized as a key, so it reads the latest
    // callback through this state.
    val applyFacts by rememberUpdatedState(onRecognized)
    // Not saveable, so a recreated screen shows the button again instead of a spinner with no
    // running job.
    var working by remember { mutableStateOf(false) }
    var failed by rememberSaveable { mutableStateOf<InUCarStateKind?>(null) }
    var filled by rememberSaveable { mutableStateOf(ArrayList<String>()) }
    // The button is hidden while a run is in progress, which prevents two runs at once.
    if (needed && !working) {
        InUCarButton(
            text = stringResource(R.string.garage_recognition_start),
            onClick = remember(haptics, scope, recognize, readPhoto, helperGateway, offline) {
                {
                    haptics.performHapticFeedback(HapticFeedbackType.ContextClick)
                    // Clears the previous outcome before the new run starts.
                    working = true
                    failed = null
                    filled = ArrayList()
                    scope.launch {
                        try {
                            // When offline, the gateway's recognizer replaces the one that was
                            // passed in.
                            val helper = if (offline) helperGateway::recognize else recognize
                            when (val outcome = recognizeVehiclePhoto(readPhoto, helper, applyFacts)) {
                                VehiclePhotoRecognitionResult.Empty -> failed = InUCarStateKind.Empty
                                VehiclePhotoRecognitionResult.Error -> failed = InUCarStateKind.Error
                                is VehiclePhotoRecognitionResult.Applied -> {
                                    filled = ArrayList(outcome.fields)
                                    haptics.performHapticFeedback(HapticFeedbackType.Confirm)
                                }
                            }
                        } finally {
                            // Runs on success, error and cancellation, including when the scope is
                            // cancelled because the row leaves composition.
                            working = false
                        }
                    }
                }
            },
            style = InUCarButtonStyle.Secondary,
            enabled = enabled,
            modifier = Modifier.fillMaxWidth(),
        )
    }
    if (working) {
        InUCarState(
            InUCarStateKind.Loading,
            stringResource(R.string.garage_recognition_pending),
        )
    }
    // A failure message takes precedence. The offline notice shows only when recognition is still
    // needed, nothing is running and nothing has been filled.
    failed?.let { InUCarState(it, stringResource(R.string.garage_recognition_failed)) }
        ?: if (offline && needed && !working && filled.isEmpty()) {
            InUCarState(InUCarStateKind.Offline, stringResource(R.string.garage_market_offline))
        } else {
            Unit
        }
    // Lists the filled values separated by commas. The polite live region lets accessibility
    // services announce it.
    if (filled.isNotEmpty()) Text(stringResource(R.string.garage_recognition_success, filled.joinToString(", ")), Modifier.semantics { liveRegion = LiveRegionMode.Polite }, InUCarPalette.success, style = InUCarType.support)
}
