/*
 * Turns interior try-on state into display strings and small helper values for the interior
 * screens. Each option enum maps to a string resource through a `label` extension. The Context
 * extensions resolve those resources, and zone, wheel and color-name text is delegated to an
 * InteriorCopy built from the current locale and a getString callback. interiorGaragePresentation
 * builds a presentation from those summaries, but only for the "interior" kind. The remaining
 * functions are pure helpers for hex input, RGB channel edits, ribbon scrolling, step counting and
 * wrapping photo reads.
 */
package ru.rennono.inucar.feature.tryon.interior

import android.content.Context
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CancellationException
import ru.rennono.inucar.R

/**
 * The locale is fixed to Russian, so the day (no leading zero) and full month name come out in
 * Russian whatever the device locale is.
 */
private val interiorExpirationFormatter = DateTimeFormatter.ofPattern("d MMMM", Locale.forLanguageTag("ru-RU"))

/**
 * zip pairs colors and labels by position, so the order of accents must match this list. If
 * accents has more entries than the list, the extra colors get no label.
 */
internal val WheelColorLabels = SteeringWheelColor.accents.zip(
    listOf(
        R.string.volna3_interior_black,
        R.string.volna3_interior_graphite,
        R.string.volna3_interior_cognac,
        R.string.volna3_interior_cream,
        R.string.volna3_interior_burgundy,
        R.string.volna3_interior_navy,
        R.string.volna3_interior_light_gray,
        R.string.volna3_interior_red,
        R.string.volna3_interior_gold,
    ),
).toMap()

/**
 * Positional pairing as above; any color without an id here falls back to its hex digits in
 * getSwatchId.
 */
private val WheelColorIds = SteeringWheelColor.accents.zip(
    listOf(
        "black", "graphite", "cognac", "cream", "burgundy",
        "navy", "lightGray", "red", "gold",
    ),
).toMap()

/**
 * Returns null for any kind other than "interior". Zones follow InteriorZone.entries order and
 * include only those whose setup hasSelection. The wheel list is empty when there is no wheel.
 */
internal fun interiorGaragePresentation(
    context: Context,
    kind: String?,
    look: InteriorLook?,
): InteriorGaragePresentation? {
    if (kind != "interior") return null
    val zones = InteriorZone.entries
        .filter { look?.setup(it)?.hasSelection == true }
        .map { context.getString(it.label) to context.zoneSummary(it, checkNotNull(look).setup(it)) }
    val wheel = look?.wheel?.let { context.wheelSummary(it) } ?: emptyList()
    return InteriorGaragePresentation(
        context.getString(R.string.volna3_interior_cabin),
        context.getString(R.string.volna3_interior_garage_title),
        context.getString(R.string.volna3_interior_result),
        false,
        zones,
        wheel,
    )
}

/**
 * These `when` expressions are exhaustive over the enums, so adding an entry without a label fails
 * to compile.
 */
internal val InteriorZone.label: Int get() = when (this) {
    InteriorZone.Seats -> R.string.volna3_interior_seats
    InteriorZone.Doors -> R.string.volna3_interior_doors
    InteriorZone.Decor -> R.string.volna3_interior_decor
    InteriorZone.Headliner -> R.string.volna3_interior_headliner
}

internal val InteriorMaterial.label: Int get() = when (this) {
    InteriorMaterial.SmoothLeather -> R.string.volna3_interior_smooth
    InteriorMaterial.PerforatedLeather -> R.string.volna3_interior_perforated
    InteriorMaterial.Alcantara -> R.string.volna3_interior_alcantara
    InteriorMaterial.Fabric -> R.string.volna3_interior_fabric
    InteriorMaterial.Carbon -> R.string.volna3_interior_carbon
    InteriorMaterial.BrushedAluminum -> R.string.volna3_interior_aluminum
    InteriorMaterial.BlackGloss -> R.string.volna3_interior_gloss
    InteriorMaterial.MatteWalnut -> R.string.volna3_interior_walnut
    InteriorMaterial.DarkAsh -> R.string.volna3_interior_ash
}

internal val InteriorTone.label: Int get() = when (this) {
    InteriorTone.Black -> R.string.volna3_interior_black
    InteriorTone.Graphite -> R.string.volna3_interior_graphite
    InteriorTone.Cognac -> R.string.volna3_interior_cognac
    InteriorTone.Cream -> R.string.volna3_interior_cream
    InteriorTone.Burgundy -> R.string.volna3_interior_burgundy
    InteriorTone.Navy -> R.string.volna3_interior_navy
    InteriorTone.LightGray -> R.string.volna3_interior_light_gray
    InteriorTone.Custom -> R.string.volna3_interior_custom
}

internal val InteriorThread.label: Int get() = when (this) {
    InteriorThread.InTone -> R.string.volna3_interior_thread_in_tone
    InteriorThread.Black -> R.string.volna3_interior_thread_black
    InteriorThread.Graphite -> R.string.volna3_interior_thread_graphite
    InteriorThread.LightGray -> R.string.volna3_interior_thread_light_gray
    InteriorThread.Cream -> R.string.volna3_interior_thread_cream
    InteriorThread.Cognac -> R.string.volna3_interior_thread_cognac
    InteriorThread.Red -> R.string.volna3_interior_thread_red
    InteriorThread.Gold -> R.string.volna3_interior_gold
}

internal val InteriorPreset.label: Int get() = when (this) {
    InteriorPreset.Gold -> R.string.volna3_interior_gold
    InteriorPreset.Cognac -> R.string.volna3_interior_preset_cognac
    InteriorPreset.Sport -> R.string.volna3_interior_preset_sport
}

internal val WheelShape.label: Int get() = when (this) {
    WheelShape.Closed -> R.string.volna3_interior_closed
    WheelShape.FlatBottom -> R.string.volna3_interior_flat
    WheelShape.OpenTop -> R.string.volna3_interior_open_top
}

/**
 * Several enums share one resource, for example Carbon in materials, rims and paddles, so those
 * options show identical text.
 */
internal val RimMaterial.label: Int get() = when (this) {
    RimMaterial.Carbon -> R.string.volna3_interior_carbon
    RimMaterial.ForgedCarbon -> R.string.volna3_interior_forged
}

internal val GripMaterial.label: Int get() = when (this) {
    GripMaterial.Smooth -> R.string.volna3_interior_smooth
    GripMaterial.Perforated -> R.string.volna3_interior_perforated
    GripMaterial.Alcantara -> R.string.volna3_interior_alcantara
}

internal val ThreadMode.label: Int get() = when (this) {
    ThreadMode.Single -> R.string.volna3_interior_single
    ThreadMode.Tricolor -> R.string.volna3_interior_tricolor
}

internal val PaddleMaterial.label: Int get() = when (this) {
    PaddleMaterial.Carbon -> R.string.volna3_interior_carbon
    PaddleMaterial.CarbonRed -> R.string.volna3_interior_carbon_red
    PaddleMaterial.Forged -> R.string.volna3_interior_forged
}

internal val WheelStep.label: Int get() = when (this) {
    WheelStep.Rim -> R.string.volna3_interior_rim
    WheelStep.Paddles -> R.string.volna3_interior_paddles
    WheelStep.Center -> R.string.volna3_interior_center
}

internal val WheelAngle.label: Int get() = when (this) {
    WheelAngle.Front -> R.string.volna3_interior_front
    WheelAngle.Side -> R.string.volna3_interior_side
    WheelAngle.Back -> R.string.volna3_interior_back_view
}

internal val WheelPart.label: Int get() = when (this) {
    WheelPart.Rim -> R.string.volna3_interior_rim_ends
    WheelPart.Grip -> R.string.volna3_interior_grip
    WheelPart.Marker -> R.string.volna3_interior_marker
    WheelPart.Thread -> R.string.volna3_interior_stitch
}

/**
 * Colors missing from WheelColorIds use lowercase hex padded to six digits, e.g. rgb 0x00A0FF
 * gives "a0ff" padded to "00a0ff".
 */
internal fun SteeringWheelColor.getSwatchId(): String =
    WheelColorIds[this] ?: rgb.toString(16).padStart(6, '0')

/**
 * Fills in the standard wheel only when none was configured; an existing wheel is returned
 * unchanged.
 */
internal fun InteriorLook.finishInteriorWheel(): InteriorLook =
    if (wheel == null) copy(wheel = SteeringWheelConfig.standard) else this

// Picking the already selected showroom color again clears it; custom colors stay selected.
internal fun ZoneSetup.selectShowroomColor(chosen: InteriorColor): ZoneSetup =
    copy(color = if (chosen == color && chosen.tone != InteriorTone.Custom) null else chosen)

internal fun Context.zoneSummary(zone: InteriorZone, setup: ZoneSetup): String = interiorCopy().zoneSummary(zone, setup)

/**
 * Shows the factory text when nothing is selected. Otherwise parts are added in a fixed order
 * (material, color, side color, then thread and the optional diamond text for zones that support
 * stitching) and joined with " · ". diamondStitch is a resource id added only when diamond is set.
 */
internal fun Context.consoleZoneSummary(zone: InteriorZone, setup: ZoneSetup, diamondStitch: Int): String = if (!setup.hasSelection) {
    getString(R.string.volna3_interior_factory)
} else buildList {
    setup.material?.let { add(getString(it.label)) }
    setup.color?.let { add(getString(it.tone.label)) }
    setup.sideColor?.let { add(getString(R.string.volna3_interior_side_label, getString(it.tone.label))) }
    if (zone.supportsStitch) {
        add(getString(R.string.volna3_interior_thread_label, getString(setup.stitch.color.label)))
        if (setup.stitch.diamond) add(getString(diamondStitch))
    }
}.joinToString(" \u00b7 ")

internal fun Context.wheelSummary(config: SteeringWheelConfig): List<String> = interiorCopy().wheelSummary(config)

/**
 * Always yields exactly four parts. A grip or marker color outside the accents shows as the custom
 * label. marker is a format resource that takes the marker color name as its only argument.
 */
internal fun Context.consoleWheelSummary(wheel: SteeringWheelConfig, marker: Int): String = listOf(
    getString(wheel.shape.label),
    getString(wheel.grip.material.label),
    if (wheel.grip.color in SteeringWheelColor.accents) wheelColorName(wheel.grip.color, true) else getString(R.string.volna3_interior_custom),
    getString(
        marker,
        if (wheel.marker.color in SteeringWheelColor.accents) {
            wheelColorName(wheel.marker.color, true)
        } else {
            getString(R.string.volna3_interior_custom)
        },
    ),
).joinToString(" \u00b7 ")

internal fun Context.wheelColorName(color: SteeringWheelColor, capitalized: Boolean = false): String =
    interiorCopy().wheelColorName(color, capitalized)

/**
 * A new InteriorCopy is built on each call from the first configured locale. With no arguments,
 * plain getString is used, so the text is not run through formatting.
 */
private fun Context.interiorCopy() = InteriorCopy(resources.configuration.locales[0]) { resource, args ->
    if (args.isEmpty()) getString(resource) else getString(resource, *args)
}

/**
 * The instant is converted in the given zone, so the same expiry can fall on different days in
 * different zones.
 */
internal fun interiorExpirationDate(expiresAt: Instant, zone: ZoneId): String = interiorExpirationFormatter.format(expiresAt.atZone(zone))

/**
 * Only one leading "#" is removed; other non-hex characters are dropped before truncating. For
 * example, "#12gA3z4567" becomes "12A34567", then "12A345".
 */
internal fun interiorHexDigits(input: String): String = input
    .removePrefix("#")
    .filter { it in "0123456789ABCDEFabcdef" }
    .take(6)
    .uppercase()

/**
 * Yields a value only for exactly six hex digits, e.g. "12A345" gives 0x12A345. Shorter strings
 * give null.
 */
internal fun interiorHexColor(digits: String): Int? =
    digits.takeIf { it.length == 6 }?.toIntOrNull(16)

internal suspend fun <Source, Photo> importInteriorPhoto(
    source: Source?,
    cameraGranted: Boolean = true,
    read: suspend (Source) -> Photo,
): InteriorPhotoImport<Photo> {
    // Checks run in order: a missing camera permission wins over a null source, and a null source
    // is reported as Cancelled before read is ever called.
    if (!cameraGranted) return InteriorPhotoImport.CameraUnavailable
    val picked = source ?: return InteriorPhotoImport.Cancelled
    return try {
        InteriorPhotoImport.Ready(read(picked))
    } catch (failure: CancellationException) {
        throw failure
    } catch (_: Exception) {
        InteriorPhotoImport.ReadFailure
    }
}

// Channel 0 is red, 1 is green, 2 is blue.
internal fun replaceRgbChannel(rgb: Int, channel: Int, value: Int): Int {
    require(channel in 0..2)
    // Channel 0 shifts by 16, 1 by 8 and 2 by 0.
    val shift = 16 - channel * 8
    // Clears that channel's eight bits and ORs in the clamped value; bits above the low 24 are
    // kept. For example, 0x112233 with channel 1 and value 300 gives 0x11FF33.
    return (rgb and (255 shl shift).inv()) or (value.coerceIn(0, 255) shl shift)
}

/**
 * The first list holds zones changed in look and the second the unchanged ones, each in entries
 * order.
 */
internal fun interiorKitZones(look: InteriorLook): Pair<List<InteriorConsoleZone>, List<InteriorConsoleZone>> =
    InteriorConsoleZone.entries.partition { it.isChanged(look) }

/**
 * Returns how far to scroll so the item spanning start to start+size is visible. With viewport
 * 100..400, start 350 and size 100 give 50, and start 80 gives -20. An item wider than the
 * viewport is aligned to its start, and an item already visible gives 0.
 */
internal fun interiorRibbonScrollDelta(start: Int, size: Int, viewportStart: Int, viewportEnd: Int): Int = when {
    size > viewportEnd - viewportStart || start < viewportStart -> start - viewportStart
    start + size > viewportEnd -> start + size - viewportEnd
    else -> 0
}

/**
 * Steps count only in sequence: a later flag is ignored unless every earlier one is true, so
 * photoReady false with resultReady true still gives 0.
 */
internal fun completedInteriorSteps(photoReady: Boolean, hasSelection: Boolean, resultReady: Boolean): Int = when {
    !photoReady -> 0
    !hasSelection -> 1
    !resultReady -> 2
    else -> 3
}

/**
 * Photo actions stay disabled while either a generation or an import is in progress.
 */
internal fun interiorPhotoActionsEnabled(working: Boolean, importing: Boolean): Boolean =
    !working && !importing
