/*
 * Builds a semicolon-separated expense table with Russian labels and shares it as a file. The text
 * is built in memory, encoded to bytes, written to a fresh temporary directory on the IO
 * dispatcher, then handed to shareCsv.
 */
package ru.rennono.inucar.feature.expenses

import android.content.Context
import android.content.res.Configuration
import java.math.BigDecimal
import java.math.RoundingMode
import java.nio.file.Files
import java.time.ZoneId
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.rennono.inucar.R

internal fun expenseCsv(
    expenses: List<Expense>,
    zone: ZoneId,
    text: (Int) -> String,
): String = buildString {
    // A byte order mark opens the text, marking it as UTF-8 once encoded.
    append('\uFEFF')
    appendLine(text(R.string.expenses_csv_header))
    expenses.sortedWith(expenseOrder).forEach {
        // Amounts are stored in kopecks, so 1205 becomes "12.05" and negatives become "0.00".
        // Liters appear only when finite and positive, rounded half up to one decimal. A value
        // containing a semicolon, quote or line break is wrapped in quotes with inner quotes
        // doubled, so a"b becomes "a""b".
        appendLine(listOf(
            it.spentAt.atZone(zone).toLocalDate().toString(),
            text(it.category.titleId()),
            BigDecimal.valueOf(it.amount.coerceAtLeast(0), 2).toPlainString(),
            it.fuel?.liters?.takeIf(Double::isFinite)?.takeIf { liters -> liters > 0 }
                ?.let { liters -> BigDecimal.valueOf(liters).setScale(1, RoundingMode.HALF_UP).toPlainString() } ?: "",
            it.fuel?.grade?.let { grade -> text(grade.titleId()) }.orEmpty(),
            it.odometer?.toString().orEmpty(),
            it.place.orEmpty(),
            text(if (it.oneOff) R.string.expenses_csv_yes else R.string.expenses_csv_no),
            it.note,
        ).joinToString(";") { value ->
            if (value.any { c -> c == ';' || c == '"' || c == '\n' || c == '\r' }) {
                "\"${value.replace("\"", "\"\"")}\""
            } else value
        })
    }
}

internal fun expenseCsvBytes(
    entries: List<Expense>,
    zone: ZoneId,
    text: (Int) -> String,
): ByteArray = expenseCsv(entries, zone, text).toByteArray()

internal suspend fun Context.shareExpenses(entries: List<Expense>, zone: ZoneId, title: String) {
    // An empty list shares nothing and creates no file.
    if (entries.isEmpty()) return
    // Labels always come out in Russian, whatever the device locale.
    val localized = createConfigurationContext(Configuration(resources.configuration).apply {
        setLocale(Locale.forLanguageTag("ru-RU"))
    })
    val file = withContext(Dispatchers.IO) {
        Files.createTempDirectory(expenseCache(this@shareExpenses).toPath(), "expenses-csv-").toFile()
            .resolve("raskhody.csv").also { csv ->
                csv.writeBytes(
                    expenseCsvBytes(entries, zone, localized::getString),
                )
            }
    }
    shareCsv(this, file, title)
}
