/*
 * Builds the display text for the interior section from string resources, turning a zone setup or
 * a steering-wheel config into readable summaries. Every string comes through getString, which
 * hands the resource id and arguments to the injected resolve function. Lowercasing uses the given
 * locale through lower(), which keeps the "InUCar" spelling intact. wheelSummary calls
 * wheelColorName for each wheel colour field, and both summary methods join fragments with
 * separators.
 */
package ru.rennono.inucar.feature.tryon.interior

import androidx.annotation.StringRes
import java.util.Locale

import ru.rennono.inucar.R

/**
 * Тексты раздела «интерьер»: сводки по зонам и по рулю, собранные из строковых ресурсов.
 */
internal class InteriorCopy(
    private val locale: Locale,
    /** Возвращает строку по id ресурса с подставленными аргументами. */
    private val resolve: (Int, Array<out Any?>) -> String,
) {
    /**
     * The vararg arrives as an array and is passed unchanged to resolve.
     */
    private fun getString(@StringRes id: Int, vararg args: Any?): String =
        resolve(id, args)

    fun zoneSummary(zone: InteriorZone, setup: ZoneSetup): String {
        // With no selection, only the factory-default string is returned and the remaining fields
        // are not read.
        if (!setup.hasSelection) return getString(R.string.volna3_interior_factory)
        val parts = buildList {
            setup.material?.let { add(getString(it.label)) }
            setup.color?.let { add(getString(it.tone.label)) }
            // The tone label is lowercased before it goes into the side template, and the filled
            // template is lowercased again with the locale.
            setup.sideColor?.let { add(getString(R.string.volna3_interior_side_label, it.tone.label.lower()).lowercase(locale)) }
            if (zone.supportsStitch) {
                // Gold thread has its own summary string; any other thread colour is inserted
                // lowercased into the generic template.
                add(
                    if (setup.stitch.color == InteriorThread.Gold) getString(R.string.volna3_interior_thread_summary_gold)
                    else getString(R.string.volna3_interior_thread_summary, setup.stitch.color.label.lower()),
                )
                // The diamond note is added only for zones that support stitching.
                if (setup.stitch.diamond) add(getString(R.string.volna3_interior_diamond_summary))
            }
        }
        // If the setup has a selection but no part applies, the result is an empty string.
        return parts.joinToString(" · ")
    }

    /**
     * Построчная сводка настроек руля. Каждая строка собирается из ресурса строки сводки.
     */
    fun wheelSummary(config: SteeringWheelConfig): List<String> {
        // In Tricolor mode thread.color is ignored.
        val threadText = when (config.thread.mode) {
            ThreadMode.Tricolor -> R.string.volna3_interior_tricolor.lower()
            else -> wheelColorName(config.thread.color)
        }
        // Enabled paddles read as the lowercased model-number string, then a comma, then the
        // lowercased material.
        val paddlesText = if (!config.paddles.enabled) getString(R.string.volna3_interior_paddles_disabled)
        else "${getString(R.string.volna3_interior_model_number, config.paddles.model).lowercase(locale)}, ${config.paddles.material.label.lower()}"
        val hubText = when (config.center) {
            WheelCenter.Stylize -> getString(R.string.volna3_interior_hub_stylize_summary)
            else -> R.string.volna3_interior_hub_keep_detail.lower()
        }
        // Each row is the summary_line template filled with the localized field name and its
        // value.
        fun line(@StringRes name: Int, value: String) =
            getString(R.string.volna3_interior_summary_line, getString(name), value)
        // Returns six rows with marker and stitch merged into one row by " · ". listOfNotNull
        // drops the tacho and inserts words when their flags are false.
        return listOf(
            line(
                R.string.volna3_interior_wheel,
                config.shape.label.lower(),
            ),
            line(
                R.string.volna3_interior_rim_ends,
                listOfNotNull(
                    config.rimEnds.material.label.lower(),
                    wheelColorName(config.rimEnds.carbonTint),
                    R.string.volna3_interior_tacho.lower()
                        .takeIf { config.rimEnds.tachoStripe },
                ).joinToString(", "),
            ),
            line(
                R.string.volna3_interior_grip,
                listOfNotNull(
                    config.grip.material.label.lower(),
                    wheelColorName(config.grip.color),
                    R.string.volna3_interior_inserts.lower().takeIf { config.grip.carbonInserts },
                ).joinToString(", "),
            ),
            line(
                R.string.volna3_interior_marker,
                wheelColorName(config.marker.color),
            ) + " · " +
                line(
                    R.string.volna3_interior_stitch,
                    threadText,
                ),
            line(
                R.string.volna3_interior_paddles,
                paddlesText,
            ),
            line(
                R.string.volna3_interior_center,
                hubText,
            ),
        )
    }

    /**
     * Локализованное название цвета руля. Цвета из [WheelColorLabels] берут свою строку;
     * остальные показываются как hex-код через строковый ресурс.
     */
    fun wheelColorName(color: SteeringWheelColor, capitalized: Boolean = false): String =
        WheelColorLabels[color]?.let { id ->
            if (capitalized) getString(id) else id.lower()
        } ?: run {
            // For example, rgb 0x00FF00 gives "ff00", which is padded to "00ff00" and becomes
            // "00FF00". Locale.ROOT keeps the hex letters independent of the device locale.
            val hex = color.rgb.toString(16).padStart(6, '0').uppercase(Locale.ROOT)
            // When lowercase text is requested, only the first character of the template is
            // lowered, so the hex code stays uppercase.
            if (capitalized) getString(R.string.volna3_interior_custom_hex, hex)
            else getString(R.string.volna3_interior_custom_hex, hex)
                .replaceFirstChar { it.lowercase(locale) }
        }

    /** Строка ресурса в нижнем регистре. */
    private fun Int.lower(): String {
        // For example, "Seat InUCar Line" splits into "Seat " and " Line", and those parts rejoin
        // as "seat InUCar line".
        val text = getString(this)
        // Название бренда сохраняет написание, остальной текст приводится к нижнему регистру.
        return text.split("InUCar").joinToString("InUCar") { part -> part.lowercase(locale) }
    }
}
