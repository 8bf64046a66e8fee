/*
 * Turns catalog options for window tint and light film into titled groups and small preview
 * graphics. tintGroups and lightGroups split options by zone, then by family or tone, and attach a
 * transmission range that OpticalGroupTitle prints. OpticalCatalogRow draws one option, picking
 * TintGlass or LampGlass from the tint flag. It feeds them the swatch or overlay computed by
 * tintSwatch or lightOverlay. Transmission comes from an explicit vlt when present, otherwise from
 * a percentage parsed out of the label.
 */
package ru.rennono.inucar.feature.tryon

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType

/**
 * Matches any "NN %" in a tint label, e.g. "Tint 35 %" yields 35.
 */
private val tintPercentPattern = Regex("""(\d{1,3})\s*%""")
/**
 * Needs the VLT prefix, so other percentages in light labels are ignored.
 */
private val lightVltPattern = Regex("""VLT\s*(\d{1,3})\s*%""", RegexOption.IGNORE_CASE)

/**
 * Takes the first match only, and returns null for values outside 0..100, e.g. "150%".
 */
private fun Regex.percent(label: String): Int? = find(label)?.groupValues?.get(1)?.toIntOrNull()
    ?.takeIf { it in 0..100 }

// Highest value first, lowest second; null for an empty list.
private fun List<Int>.range(): Pair<Int, Int>? = maxOrNull()?.let { maximum -> maximum to checkNotNull(minOrNull()) }

/**
 * Zones come out in this fixed order, and each zone yields up to two groups. Options whose scope
 * matches no listed zone are dropped.
 */
fun tintGroups(options: List<CatalogOption>): List<OpticalGroup> = listOf(
    R.string.tryon_rear_windows to "rear",
    R.string.tryon_front_windows to "front-sides",
    R.string.tryon_windshield to "windshield",
).flatMap { (zone, scope) ->
    // Lightest first; options without a known transmission go to the front.
    val zoneOptions = options.filter { it.scope == scope }
        .sortedByDescending { it.vlt ?: tintPercentPattern.percent(it.labelRu) ?: Int.MAX_VALUE }
    // An option with a family goes to the family group, which has no transmission range.
    val families = zoneOptions.filter { it.family != null }
    // Options without a family form the darkening group.
    val tonal = zoneOptions.filter { it.family == null }
    buildList {
        if (families.isNotEmpty()) add(OpticalGroup(zone, R.string.tryon_tint_family, families, null))
        if (tonal.isNotEmpty()) {
            // The range uses only explicit vlt values, not label percentages. If none are set, the
            // range is null.
            add(OpticalGroup(zone, R.string.tryon_tint_darkening, tonal, tonal.mapNotNull { it.vlt }.range()))
        }
    }
}

/**
 * Precedence: chameleon with hex gives a two-colour swatch, hex without vlt gives a flat tint, and
 * everything else becomes smoke.
 */
fun tintSwatch(option: CatalogOption): TintSwatch {
    option.hex?.let { hex ->
        if (option.family == "chameleon") return TintSwatch.Duotone(hex, option.hex2 ?: hex)
        if (option.vlt == null) return TintSwatch.Tinted(hex)
    }
    // With neither vlt nor a label percentage, a mid darkness of 0.5 is used.
    val vlt = option.vlt ?: tintPercentPattern.percent(option.labelRu) ?: return TintSwatch.Smoke(0.5f)
    // Darkness is the blocked share, e.g. vlt 35 gives (100-35)/100 = 0.65.
    return TintSwatch.Smoke((100 - vlt.coerceIn(0, 100)) / 100f)
}

/**
 * Checks fixed label substrings in this order, and the first match wins. Labels matching none fall
 * to Colored.
 */
private fun CatalogOption.lightTone(): LightTone = when {
    labelRu.contains("\u043f\u0440\u043e\u0437\u0440\u0430\u0447\u043d\u0430\u044f", ignoreCase = true) -> LightTone.Clear
    labelRu.contains("\u0441\u0432\u0435\u0442\u043b\u0430\u044f \u0434\u044b\u043c\u043a\u0430", ignoreCase = true) -> LightTone.Light
    labelRu.contains("\u0441\u0440\u0435\u0434\u043d\u044f\u044f \u0434\u044b\u043c\u043a\u0430", ignoreCase = true) -> LightTone.Medium
    labelRu.contains("\u0442\u0451\u043c\u043d\u0430\u044f \u0434\u044b\u043c\u043a\u0430", ignoreCase = true) -> LightTone.Dark
    else -> LightTone.Colored
}

/**
 * Front zone groups come before rear ones, and within each zone groups follow the declaration
 * order of LightTone.
 */
fun lightGroups(options: List<CatalogOption>): List<OpticalGroup> = listOf(
    R.string.tryon_front_lights to "front",
    R.string.tryon_rear_lights to "rear",
).flatMap { (zone, serviceZone) ->
    val byTone = options.filter { it.zone == serviceZone }.groupBy { it.lightTone() }
    LightTone.entries.mapNotNull { tone ->
        val values = byTone[tone] ?: return@mapNotNull null
        // Sorts lightest VLT first. Labels without a VLT value compare as null, so they sort after
        // those with one.
        val sorted = values.sortedByDescending { lightVltPattern.percent(it.labelRu) }
        // Clear and Colored groups never carry a range, because their tone is not a smoke level.
        val transmission =
            if (tone == LightTone.Clear || tone == LightTone.Colored) {
                null
            } else {
                sorted.mapNotNull { lightVltPattern.percent(it.labelRu) }.range()
            }
        OpticalGroup(zone, tone.title, sorted, transmission)
    }
}

/**
 * Builds the overlay that LampGlass paints over the lamp graphic.
 */
fun lightOverlay(option: CatalogOption): LightOverlay {
    // This service gets a fully transparent overlay, so the lamp looks untouched.
    if (option.serviceRef == "lights-protect") return LightOverlay("#FFFFFF", 0f)
    val tone = option.lightTone()
    // Colored film uses its own hex, or a gray default, at the tone's fallback darkness.
    if (tone == LightTone.Colored) {
        return LightOverlay(option.hex ?: "#6B7280", tone.fallbackDarkness)
    }
    // The label's VLT sets the darkness, clamped to 0.06..0.88. For example, VLT 5% gives 0.95,
    // which clamps to 0.88. Without a VLT value, the tone's fallback darkness is used.
    val darkness = lightVltPattern.percent(option.labelRu)?.let { ((100 - it) / 100f).coerceIn(0.06f, 0.88f) } ?: tone.fallbackDarkness
    return LightOverlay("#0B0D10", darkness)
}

@Composable
fun OpticalGroupTitle(group: OpticalGroup) {
    // The base title combines zone and kind resource strings.
    val base = stringResource(R.string.tryon_optical_group, stringResource(group.zone), stringResource(group.kind))
    // The pair is (maximum, minimum). Equal ends print a single value, e.g. (50, 50) shows just
    // 50.
    val transmission = group.transmission?.let { (maximum, minimum) ->
        if (maximum == minimum) {
            stringResource(R.string.tryon_vlt_value, maximum)
        } else {
            stringResource(R.string.tryon_vlt_range, maximum, minimum)
        }
    } ?: if (group.kind == R.string.tryon_lights_clear) stringResource(R.string.tryon_lights_unchanged) else null
    val title = if (transmission == null) base else stringResource(R.string.tryon_optical_group_note, base, transmission)
    Text(title, style = InUCarType.heading)
}

@Composable
fun OpticalCatalogRow(
    option: CatalogOption,
    tint: Boolean,
    selected: Boolean,
    onSelect: () -> Unit,
) {
    // The whole card is one selectable target, and the border reflects the selection.
    InUCarCard(
        modifier =
            Modifier
                .fillMaxWidth()
                .tryOnSelectionBorder(selected)
                .selectable(selected, role = Role.Button, onClick = onSelect),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.m), verticalAlignment = Alignment.CenterVertically) {
            if (tint) {
                TintGlass(tintSwatch(option))
            } else {
                LampGlass(lightOverlay(option), rear = option.zone == "rear")
            }
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs)) {
                Text(option.labelRu, color = if (selected) InUCarPalette.gold else InUCarPalette.primaryText, style = InUCarType.heading)
                // Tint rows show the option's style note. Light rows show a note only for the
                // protection service.
                val note = if (tint) option.styleNote else if (option.serviceRef == "lights-protect") stringResource(R.string.tryon_lights_unchanged) else null
                note?.let { Text(it, color = InUCarPalette.secondaryText, style = InUCarType.support) }
            }
        }
    }
}

@Composable
private fun TintGlass(swatch: TintSwatch) {
    Canvas(Modifier.size(36.dp)) {
        // A neutral gray base shows through wherever the overlay is translucent.
        drawCircle(Brush.linearGradient(listOf(Color(0xFFC4C8CE), Color(0xFFA2A6AC))))
        when (swatch) {
            is TintSwatch.Smoke -> drawCircle(Color.Black.copy(alpha = swatch.darkness))
            is TintSwatch.Tinted -> {
                val color = swatch.hex.swatchColor()
                // The hex colour fades to 45% alpha across the gradient.
                drawCircle(Brush.linearGradient(listOf(color, color.copy(alpha = 0.45f))))
            }
            is TintSwatch.Duotone ->
                drawCircle(Brush.linearGradient(listOf(swatch.first.swatchColor(), swatch.second.swatchColor())))
        }
        // The highlight arc sits 14% inside the edge, about 5dp on a 36dp circle. It sweeps from
        // about 187° to 266°, so it spans the upper-left.
        val inset = size.width * 0.14f
        drawArc(Color.White.copy(alpha = 0.55f), 187.2f, 79.2f, false, Offset(inset, inset), Size(size.width - inset * 2f, size.height - inset * 2f), style = Stroke(3.dp.toPx(), cap = StrokeCap.Round))
    }
}

@Composable
private fun LampGlass(overlay: LightOverlay, rear: Boolean) {
    Canvas(modifier = Modifier.size(width = 56.dp, height = 38.5.dp)) {
        // The lamp shape is drawn in a 64x44 box and scaled to the canvas. 56/64 and 38.5/44 are
        // both 0.875, so the shape is not distorted.
        val scaleX = size.width / 64f
        val scaleY = size.height / 44f
        val shape =
            Path().apply {
                moveTo(6f * scaleX, 16f * scaleY)
                lineTo(58f * scaleX, 9f * scaleY)
                lineTo(58f * scaleX, 26f * scaleY)
                quadraticTo(34f * scaleX, 36f * scaleY, 6f * scaleX, 28f * scaleY)
                close()
            }
        val accent = Color(if (rear) 0xFFFF5147 else 0xFFDFF1FF)
        drawRoundRect(Color(0xFF14161B), cornerRadius = CornerRadius(12f * scaleX, 12f * scaleX))
        // Glass, glints and overlay are all clipped to the lamp outline.
        clipPath(shape) {
            drawRect(Brush.verticalGradient(listOf(Color(0xFF3B4653), Color(0xFF161A20))))
            drawCircle(accent.copy(alpha = 0.45f), radius = 5f * scaleX, center = Offset(20f * scaleX, 22f * scaleY))
            drawCircle(accent, radius = 3f * scaleX, center = Offset(39f * scaleX, 20f * scaleY))
            drawLine(
                color = accent,
                start = Offset(8f * scaleX, 17f * scaleY),
                end = Offset(55f * scaleX, 11f * scaleY),
                strokeWidth = 1.5f * scaleX,
                cap = StrokeCap.Round,
            )
            // The overlay is drawn last, so it darkens or tints everything beneath it.
            drawRect(overlay.hex.swatchColor().copy(alpha = overlay.opacity))
        }
        // The outline is drawn after clipping ends, so it stays fully visible.
        drawPath(shape, Color.White.copy(alpha = 0.24f), style = Stroke(width = scaleX))
    }
}

private fun String.swatchColor(): Color {
    // Strips non-alphanumeric characters from both ends, e.g. "#1A2B3C" becomes "1A2B3C".
    val digits = trim { !it.isLetterOrDigit() }
    // Anything other than exactly six hex digits, including short forms and alpha forms, falls
    // back to gray.
    if (digits.length != 6) return Color.Gray
    val value = digits.toIntOrNull(radix = 16) ?: return Color.Gray
    // Forces full opacity by OR-ing the parsed RGB with the alpha byte.
    return Color(0xFF_000000L.toInt() or value)
}
