/*
 * Holds the shared JSON settings, the id pattern and pure helpers for try-on state: look decoding,
 * job status acceptance, wheel selection, diameter guidance and step progress.
 */
package ru.rennono.inucar.feature.tryon

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * Unknown keys are ignored, so extra fields in payloads do not fail decoding.
 */
internal val tryOnJson = Json { ignoreUnknownKeys = true }
/**
 * Matches 1 to 128 ASCII letters, digits, underscores or hyphens.
 */
internal val tryOnIdentifier = Regex("[A-Za-z0-9_-]{1,128}")

// Without a job id any status is accepted; otherwise the known job decides.
internal fun PendingTryOn.acceptsStatus(next: RenderJob): Boolean {
    // Once a job id is set, status and creditState must be non-null, or checkNotNull throws
    // IllegalStateException.
    val currentJobId = jobId ?: return true
    return RenderJob(currentJobId, checkNotNull(status), checkNotNull(creditState)).accepts(next)
}

internal fun JsonObject.exteriorLook(): TryOnLook = tryOnJson.decodeFromJsonElement<TryOnLook>(this)

// Selecting the current wheel again clears it; a repaint drops the chosen diameter.
internal fun TryOnLook.selectWheel(option: CatalogOption): TryOnLook = copy(
    wheelsId = if (option.id == wheelsId) null else option.id,
    wheelDiameter = if (option.kind != "repaint") wheelDiameter else null,
)

// Per vehicle class: common diameters to acceptable diameters.
private val wheelRanges = mapOf(
    "city-compact" to (16..18 to 16..19),
    "sedan-hatch" to (16..19 to 16..21),
    "executive" to (18..21 to 17..22),
    "sports" to (18..21 to 17..22),
    "crossover" to (17..21 to 16..22),
    "suv" to (18..22 to 17..24),
    "offroad-pickup" to (16..20 to 16..22),
    "minivan" to (16..19 to 16..21),
)

/**
 * Both bounds are inclusive. For "suv", 20 gives Common, 23 gives Review and 25 gives Unusual. A
 * null or unlisted class gives MissingClass.
 */
internal fun wheelGuidance(vehicleClass: String?, diameter: Int): WheelGuidance {
    val ranges = wheelRanges[vehicleClass] ?: return WheelGuidance.MissingClass
    return when {
        ranges.first.first <= diameter && diameter <= ranges.first.last -> WheelGuidance.Common
        ranges.second.first <= diameter && diameter <= ranges.second.last -> WheelGuidance.Review
        else -> WheelGuidance.Unusual
    }
}

/**
 * Returns three flags in step order: photo, at least one category chosen, result.
 */
internal fun exteriorSteps(
    photoReady: Boolean,
    look: TryOnLook,
    resultReady: Boolean,
) = listOf(photoReady, look.categoryCount > 0, resultReady)
