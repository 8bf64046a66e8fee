package ru.rennono.inucar.feature.expenses

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.account.AppLanguage
import ru.rennono.inucar.feature.account.currentAppLanguage
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols

/**
 * Единый формат денег, пробега и расхода для Расходов. Все числа — через
 * `DecimalFormat` по правилам текущего языка приложения.
 */
internal object ExpenseMoney {
    const val KILOMETERS = "км"

    /** Целые рубли с неразрывным пробелом перед ₽. */
    @Composable
    fun rubles(kopecks: Long): String {
        // Kopecks become a two-decimal value, then whole rubles with halves rounded away from
        // zero: 12345 gives 123.45, shown as 123; 150 gives 2 and -150 gives -2.
        val rubles = BigDecimal.valueOf(kopecks, 2).setScale(0, RoundingMode.HALF_UP)
        return "${number(rubles, "#,##0")}\u00A0₽"
    }

    /** Точная сумма с копейками. */
    @Composable
    fun exact(kopecks: Long): String {
        return exact(kopecks, currentAppLanguage())
    }

    /** Тот же формат вне composition. */
    fun exact(kopecks: Long, language: AppLanguage): String {
        val rubles = BigDecimal.valueOf(kopecks, 2)
        return "${number(rubles, "#,##0.00", language)}\u00A0₽"
    }

    /** Только число удельного расхода, без единицы. */
    @Composable
    fun rateNumber(kopecks: Long): String {
        val value = BigDecimal.valueOf(kopecks, 2)
        // The two-decimal value is shown with one decimal: 1235 gives 12.35, printed as 12.4 under
        // the formatter's HALF_UP rounding.
        return number(value, "#,##0.0")
    }

    /** Удельный расход вместе с единицей из ресурсов. */
    @Composable
    fun rate(kopecks: Long): String = stringResource(R.string.expenses_unit_rate, rateNumber(kopecks))

    /** Цена единицы с копейками. */
    @Composable
    fun price(kopecks: Long): String {
        val rubles = BigDecimal.valueOf(kopecks, 2)
        return stringResource(R.string.expenses_unit_price, number(rubles, "#,##0.00"))
    }

    /**
     * Ежемесячный платеж в целых рублях; от 1000 ₽ сумма округляется
     * до сотен.
     */
    @Composable
    fun monthly(kopecks: Long): String {
        var rubles = BigDecimal.valueOf(kopecks, 2).setScale(0, RoundingMode.HALF_UP)
        if (rubles.abs() >= BigDecimal.valueOf(1_000)) {
            // A negative scale rounds to hundreds, so 1249 becomes 1200 and 1250 becomes 1300. The
            // threshold uses the absolute value, so negative sums of 1000 or more are rounded too.
            rubles = rubles.setScale(-2, RoundingMode.HALF_UP)
        }
        return stringResource(R.string.expenses_unit_monthly, "${number(rubles, "#,##0")}\u00A0₽")
    }

    /** Число с одним знаком после запятой; для бесконечности и NaN — прочерк. */
    @Composable
    fun decimal(value: Double): String {
        // This check comes first because DecimalFormat would print its own NaN and infinity
        // symbols instead of the dash.
        if (!value.isFinite()) return "—"
        return number(value, "#,##0.0")
    }

    /** Целое число с разделителем тысяч. */
    @Composable
    fun integer(value: Int): String = number(value, "#,##0")

    /** Пробег с единицей из ресурсов. */
    @Composable
    fun mileage(value: Int): String = stringResource(R.string.expenses_unit_km, integer(value))

    /** Расход с единицей из ресурсов; для бесконечности и NaN — прочерк. */
    @Composable
    fun consumption(value: Double): String {
        if (!value.isFinite()) return "—"
        return stringResource(R.string.expenses_unit_consumption, decimal(value))
    }

    /** Число по правилам текущего языка приложения (не зависит от языка телефона). */
    @Composable
    private fun number(value: Number, pattern: String): String {
        return number(value, pattern, currentAppLanguage())
    }

    private fun number(value: Number, pattern: String, language: AppLanguage): String {
        val symbols = DecimalFormatSymbols(language.formatLocale)
        // Для русского тысячи отделяются тонким пробелом; для остальных языков
        // разделитель берется из локали.
        if (language == AppLanguage.Russian) symbols.groupingSeparator = '\u2009'
        // The ',' and '.' in patterns are placeholders for the symbols' separators. HALF_UP
        // replaces the formatter's default HALF_EVEN, so 12.25 shows as 12.3.
        return DecimalFormat(pattern, symbols)
            .apply { roundingMode = RoundingMode.HALF_UP }
            .format(value)
    }
}
