/*
 * Describes the app's four supported languages and formats dates, numbers, rubles, plural forms
 * and letter case for each through its formatLocale. Companion functions turn a list of locale
 * tags into a language, falling back to English. current and forConfiguration feed them the
 * locales from AppCompatDelegate or from a Configuration, and apply stores a chosen language back
 * through AppCompatDelegate. The number helpers share groupedNumberFormat, which swaps the
 * grouping separator for the one carried by the RussianGrouping value, but only for Russian.
 * currentAppLanguage reads the language from the Compose configuration.
 */
package ru.rennono.inucar.feature.account

import android.content.res.Configuration
import androidx.annotation.CheckResult
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.platform.LocalConfiguration
import androidx.core.os.ConfigurationCompat
import androidx.core.os.LocaleListCompat
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.NumberFormat
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.Month
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.format.TextStyle
import java.util.Locale
import kotlin.math.abs
import ru.rennono.inucar.R

/**
 * tag is the bare language code that preferred matches against and apply passes on, while
 * formatTag adds a region so formatting follows one country's conventions.
 */
enum class AppLanguage(
    val tag: String,
    formatTag: String,
    @StringRes val title: Int
) {
    Russian("ru", "ru-RU", R.string.profil_language_ru),
    English("en", "en-GB", R.string.profil_language_en),
    Turkish("tr", "tr-TR", R.string.profil_language_tr),
    Azerbaijani("az", "az-AZ", R.string.profil_language_az);

    val formatLocale: Locale = Locale.forLanguageTag(formatTag)

    fun dayMonth(date: LocalDate): String = date.format(
        DateTimeFormatter.ofPattern("d MMMM", formatLocale)
    )

    fun fullDayMonth(date: LocalDate): String = date.format(
        DateTimeFormatter.ofPattern("d MMMM uuuu", formatLocale)
    )

    fun monthName(month: Month): String = month.getDisplayName(
        TextStyle.FULL_STANDALONE,
        formatLocale
    )

    /**
     * Standalone short names may end in a dot or run longer than three letters in some locales, so
     * dots are dropped first and the result is cut to three characters.
     */
    fun threeLetterMonth(month: Month): String = month
        .getDisplayName(TextStyle.SHORT_STANDALONE, formatLocale)
        .replace(".", "")
        .take(3)

    fun longDate(date: LocalDate): String = date.format(
        DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG)
            .withLocale(formatLocale)
    )

    /**
     * A medium date is joined with a short time, and the zone is applied because an Instant
     * carries none.
     */
    fun dateAndTime(instant: Instant, zone: ZoneId): String = DateTimeFormatter
        .ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
        .withLocale(formatLocale)
        .withZone(zone)
        .format(instant)

    /**
     * H leaves the hour unpadded in 24-hour form, giving 9:05 rather than 09:05.
     */
    fun hourMinute(time: LocalTime): String = time.format(
        DateTimeFormatter.ofPattern("H:mm", formatLocale)
    )

    /**
     * Uses NoBreak grouping, where number and rubles default to Thin; the grouping choice only
     * takes effect for Russian.
     */
    fun integer(value: Int): String = number(
        value = value.toLong(),
        grouping = RussianGrouping.NoBreak
    )

    fun number(
        value: Long,
        grouping: RussianGrouping = RussianGrouping.Thin
    ): String = groupedNumberFormat(
        digits = 0,
        grouping = grouping
    ).format(value)

    fun decimal(
        value: BigDecimal,
        digits: Int,
        grouping: RussianGrouping = RussianGrouping.Thin
    ): String = groupedNumberFormat(
        digits = digits,
        grouping = grouping
    ).format(value)

    /**
     * Returns a dash for NaN and infinities; otherwise it prints up to maxDigits fraction digits
     * with trailing zeros dropped and no grouping, so 2.50 with maxDigits 2 gives 2.5.
     */
    fun amount(value: Double, maxDigits: Int): String {
        if (!value.isFinite()) return "—"
        return NumberFormat.getNumberInstance(formatLocale).apply {
            isGroupingUsed = false
            minimumFractionDigits = 0
            maximumFractionDigits = maxDigits
        }.format(value)
    }

    fun rubles(
        value: Long,
        grouping: RussianGrouping = RussianGrouping.Thin
    ): String = "${number(value, grouping)}\u00A0₽"

    /**
     * Russian chooses by the last two digits: 21 gives one, 23 gives few, and 12 and 25 give many;
     * abs runs on Long so Int.MIN_VALUE cannot overflow. English treats only exactly 1 as
     * singular, and Turkish and Azerbaijani always return many.
     */
    fun <T> plural(count: Int, one: T, few: T, many: T): T = when (this) {
        Russian -> {
            val absolute = abs(count.toLong())
            val remainder100 = absolute % 100
            val remainder10 = absolute % 10
            when {
                remainder100 in 11..14 -> many
                remainder10 == 1L -> one
                remainder10 in 2..4 -> few
                else -> many
            }
        }
        English -> if (count == 1) one else many
        Turkish,
        Azerbaijani -> many
    }

    fun capitals(text: String): String {
        val uppercase = text.uppercase(formatLocale)
        // Keeps the brand name with a dotless I after locale-specific uppercasing
        return uppercase.replace("SAMPLE DRİVE", "SAMPLE DRIVE")
    }

    /**
     * Only the first grapheme cluster changes, so a letter with combining marks stays whole; empty
     * text comes back unchanged.
     */
    fun firstCapital(text: String): String = replaceInitial(text) {
        it.uppercase(formatLocale)
    }

    fun lowerInitial(text: String): String = replaceInitial(text) {
        it.lowercase(formatLocale)
    }

    private fun replaceInitial(
        text: String,
        transform: (String) -> String
    ): String {
        // The pattern is anchored at the start, so find either matches the leading cluster or
        // returns null on empty text.
        val match = firstGrapheme.find(text) ?: return text
        val initial = match.value
        return transform(initial) + text.substring(initial.length)
    }

    private fun groupedNumberFormat(
        digits: Int,
        grouping: RussianGrouping
    ): DecimalFormat = (NumberFormat.getNumberInstance(formatLocale) as DecimalFormat).apply {
        // Both bounds equal digits, so the output always shows exactly that many fraction digits,
        // rounded half up: 2.345 with two digits gives 2.35.
        minimumFractionDigits = digits
        maximumFractionDigits = digits
        roundingMode = RoundingMode.HALF_UP
        if (this@AppLanguage == Russian) {
            // decimalFormatSymbols hands out a copy, so the changed symbols must be assigned back
            // to take effect.
            val symbols: DecimalFormatSymbols = decimalFormatSymbols
            symbols.groupingSeparator = grouping.separator
            decimalFormatSymbols = symbols
        }
    }

    /**
     * Sets the app-wide locale list to this bare language tag, which current later reads back.
     */
    fun apply() {
        AppCompatDelegate.setApplicationLocales(
            LocaleListCompat.forLanguageTags(tag)
        )
    }

    companion object {
        /**
         * \X matches one extended grapheme cluster, and ^ ties it to the start of the text.
         */
        private val firstGrapheme = Regex("^\\X")

        @CheckResult
        fun preferred(
            tags: List<String>,
            existingData: Boolean = false
        ): AppLanguage {
            // existingData forces Russian whatever the tags say. Otherwise each tag is cut to its
            // language part, so en-GB and az_AZ become en and az, and the first one matching an
            // entry wins; no match or an empty list yields English.
            if (existingData) return Russian
            return tags.firstNotNullOfOrNull { rawTag ->
                val language = rawTag.substringBefore('-')
                    .substringBefore('_')
                    .lowercase(Locale.ROOT)
                entries.firstOrNull { it.tag == language }
            } ?: English
        }

        @CheckResult
        fun current(): AppLanguage {
            val explicitLocales = AppCompatDelegate.getApplicationLocales()
            // An empty application list means no language was set, so the system default locales
            // are used instead.
            val locales = if (explicitLocales.isEmpty) {
                LocaleListCompat.getDefault()
            } else {
                explicitLocales
            }
            return preferred(
                List(locales.size()) { index ->
                    locales[index]?.toLanguageTag().orEmpty()
                }
            )
        }

        @CheckResult
        fun forConfiguration(configuration: Configuration): AppLanguage = preferred(
            ConfigurationCompat.getLocales(configuration).let { locales ->
                List(locales.size()) { index ->
                    locales[index]?.toLanguageTag().orEmpty()
                }
            }
        )
    }
}

@ReadOnlyComposable
@Composable
fun currentAppLanguage(): AppLanguage =
    AppLanguage.forConfiguration(LocalConfiguration.current)
