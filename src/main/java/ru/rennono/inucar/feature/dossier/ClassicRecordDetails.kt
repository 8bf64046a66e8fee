/*
 * Turns saved classic-check answers and flat label/value record journals into typed vehicle
 * dossier data. A saved answer without a "response" key goes to decodeClassicLocalAnswer. One with
 * that key is checked against the owner VIN, the kind and the check time, and manualClassicEntries
 * then maps its rows by kind into labelled entries with stable ids. The public helpers read such
 * entry lists: classicRecords splits a journal into records at the first repeated label, and
 * classicMileage, classicListings and classicOwnershipPeriods build on those records, while the
 * fine, policy and total helpers look at single labels and fields. classicSummary folds per-kind
 * statuses and the sections' provenance times into one summary, and most parsing rests on
 * recordDate and recordAmount.
 */
package ru.rennono.inucar.feature.dossier

import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
import java.util.Locale
import java.util.UUID
import kotlin.math.roundToLong
import kotlin.text.Regex
import kotlin.text.RegexOption
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import ru.rennono.inucar.R
import ru.rennono.inucar.data.apiJson
import ru.rennono.inucar.feature.account.AppLanguage
import ru.rennono.inucar.feature.garage.isFullVin
import ru.rennono.inucar.feature.garage.normalizeOwnerVin
import ru.rennono.inucar.feature.papers.documents.DossierPolicyAnswer
import ru.rennono.inucar.feature.papers.documents.policyDigits

/**
 * Used by classicMileageDrops: a later dated reading counts as a drop only when it is more than
 * this many kilometres below the one before it. For example, 120000 then 118500 is a drop (118500
 * + 1000 < 120000), but 120000 then 119200 is not.
 */
private const val odometerToleranceKm = 1000

/** Записи секции (массив entries) как объекты. */
fun classicRows(section: JsonObject?): List<JsonObject> =
    section?.arrayAt("entries").orEmpty().mapNotNull { it as? JsonObject }

fun decodeSavedClassicAnswer(raw: String, kind: String, vin: String): ClassicLocalAnswer =
    require(raw.length in 1..131_072).run {
        // Valid JSON that is not an object fails here with an IllegalStateException.
        val root = apiJson.parseToJsonElement(raw) as? JsonObject ?: error("Expected an object")
        // Only an object with a "response" key takes the official path; any other object goes
        // unchanged to decodeClassicLocalAnswer with the same kind and VIN.
        if (!root.containsKey("response")) decodeClassicLocalAnswer(raw, kind, vin) else {
            // The stored vin is normalized the same way before it is compared, so formatting
            // differences between the two VINs do not matter; the owner VIN must still be full,
            // and the stored kind must equal the requested one exactly.
            val ownerVin = normalizeOwnerVin(vin)
            require(isFullVin(ownerVin))
            require(normalizeOwnerVin(root.textAt("vin").orEmpty()) == ownerVin)
            require(root.textAt("kind") == kind)
            // checkedAt must be accepted by checkedTime; the same value feeds the provenance and
            // every record id, so re-decoding the same saved answer yields the same ids.
            val checkedAt = requireNotNull(checkedTime(root.textAt("checkedAt")))
            val gibddResponse = requireNotNull(root.objectAt("response"))
            val gibddError = gibddResponse["error"]
            // An "error" key is tolerated only when it is absent or explicit JSON null.
            require(gibddError == null || gibddError == JsonNull)
            // The code may be missing, "0" or "200"; a numeric code passes too, because
            // officialText returns a primitive's content as text.
            require(gibddResponse.officialText("code", "errorCode") in setOf(null, "0", "200"))
            // A missing message becomes empty text, which contains no marker and so passes the
            // check below.
            val message = gibddResponse.officialText("message", "errorMessage").orEmpty().lowercase(Locale.ROOT)
            val captchaMarkers = listOf(
                "капч", "картинк", "captcha", "гос" + "номер", "рег. знак",
                "reg" + "num", "ст" + "с", "sts" + "num",
            )
            // The message is lowercased with the root locale, so matching ignores case; a marker
            // found anywhere in it rejects the whole answer.
            require(captchaMarkers.none(message::contains))
            // When the RequestResult key exists, its object is used as the result and
            // requireNotNull rejects a missing one; without the key, the response object itself is
            // read.
            val result = requireNotNull(
                if (gibddResponse.containsKey("RequestResult")) {
                    gibddResponse.objectAt("RequestResult")
                } else {
                    gibddResponse
                },
            )
            val provenance = classicProvenance("gibdd", "ГИБДД", checkedAt)
            // partial is true when rows were dropped for lacking all their key fields; it only
            // switches the section status between "partial" and "available".
            val (entries, partial) = manualClassicEntries(kind, result, provenance)
            // The index counts vehicle entries too, because they come first, so the same rows in a
            // different order or next to different vehicle data get different ids.
            val identified = entries.mapIndexed { index, entry ->
                // UUIDv3 из VIN, вида, времени проверки и позиции даёт стабильный id записи.
                val stableId = UUID.nameUUIDFromBytes(
                    "$ownerVin|$kind|$checkedAt|$index".encodeToByteArray(),
                ).toString()
                // An "id" already on the entry is replaced, since the later pair wins in the map
                // sum.
                JsonObject(entry + ("id" to JsonPrimitive(stableId)))
            }
            ClassicLocalAnswer(
                classicSourceSection(
                    kind,
                    if (partial) "partial" else "available",
                    identified,
                    null,
                    provenance,
                ),
                null,
            )
        }
    }

/**
 * Returns the trimmed text of the first listed key that holds a non-empty primitive. JSON null,
 * objects, arrays and blank strings are skipped, and the next name is tried; numbers and booleans
 * come back as their literal text.
 */
private fun JsonObject.officialText(vararg names: String): String? =
    names.firstNotNullOfOrNull { name ->
        (get(name) as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf(String::isNotEmpty)
    }

/**
 * Returns null only when none of the keys is present; a present key with a non-array value, more
 * than 200 items or any non-object item throws instead.
 */
private fun JsonObject.officialRows(vararg names: String): List<JsonObject>? {
    // Берётся первый присутствующий ключ: явный пустой массив — валидный результат,
    // к следующему ключу он не откатывается.
    val key = names.firstOrNull { containsKey(it) } ?: return null
    val value = get(key) as? JsonArray ?: error("Expected records array")
    require(value.size <= 200)
    return value.map { it as? JsonObject ?: error("Expected a record") }
}

/** Запись официального источника; непустые части детали соединяются через « · ». */
private fun officialEntry(source: JsonObject, label: String, value: String, vararg parts: String?) =
    classicEntry(
        label,
        value,
        parts.filterNotNull().joinToString(" · "),
        source,
    )

/**
 * Text that recordDate accepts is rewritten through AppLanguage.Russian.fullDayMonth; anything it
 * cannot parse is shown unchanged.
 */
private fun String.officialDate(): String = recordDate(this)?.let(AppLanguage.Russian::fullDayMonth) ?: this

/** Разбирает ответ ГИБДД целиком; неизвестный вид проверки не поддерживается. */
private fun manualClassicEntries(kind: String, result: JsonObject, source: JsonObject):
    Pair<List<JsonObject>, Boolean> {
    // Any kind other than the six listed throws, so an unknown kind rejects the saved answer
    // instead of producing an empty section.
    val rows = when (kind) {
        "accidents" -> result.officialRows("Accidents", "accidents")
        "inspections" -> result.officialRows("diagnosticCards", "cards")
        "restrictions" -> result.officialRows("records", "restrictions")
        "ownership" -> result.officialRows("ownershipPeriods", "periods")
        "fines" -> result.officialRows("fines", "Fines", "records")
        "theft" -> result.officialRows("records", "Records")
        else -> error("Unsupported official response")
    }
    // Vehicle fields are read only for ownership; for other kinds, a vehicle object in the result
    // is ignored.
    val vehicle = result.objectAt("vehicle")?.takeIf { kind == "ownership" }
    val vehicleEntries = vehicle?.let {
        listOf(
            "model" to "Модель", "year" to "Год выпуска", "color" to "Цвет",
            "type" to "Тип", "category" to "Категория",
            "engineVolume" to "Объём двигателя", "powerHp" to "Мощность, л.с.",
        ).mapNotNull { (key, label) -> it.officialText(key)?.let { officialEntry(source, label, it) } }
    }.orEmpty()
    // Ответ без рядов и без данных машины ничего не подтверждает.
    require(rows != null || vehicleEntries.isNotEmpty())
    // A row whose identifying fields are all missing is dropped, which later marks the answer
    // partial; other missing fields are replaced by fallback text.
    val rowEntries = rows.orEmpty().mapNotNull { row ->
        when (kind) {
            "accidents" -> {
                val date = row.officialText("AccidentDateTime", "date")
                val type = row.officialText("AccidentType", "type")
                val place = row.officialText("AccidentPlace", "place", "Address")
                // Только пустые строки считаются отсутствием значения, нули остаются значением.
                if (date == null && type == null && place == null) return@mapNotNull null
                // Example: a row with only a place gives the label "ДТП", the generic accident
                // type as value and the place as detail, with damage appended after " · " when
                // present.
                officialEntry(
                    source,
                    date?.officialDate() ?: "ДТП",
                    type ?: "Дорожно-транспортное происшествие",
                    place, row.officialText("DamagePoints", "damage"),
                )
            }
            "inspections" -> {
                val date = row.officialText("dcDate", "date")
                val expires = row.officialText("dcExpirationDate", "expirationDate")
                if (date == null && expires == null) return@mapNotNull null
                // A row with a date but no expiry gives "Карта от <date>" with "срок не указан";
                // odometer text is passed through without any range check.
                officialEntry(
                    source, date?.let { "Карта от ${it.officialDate()}" }
                        ?: "Диагностическая карта",
                    expires?.let { "действует до ${it.officialDate()}" } ?: "срок не указан",
                    row.officialText("odometerValue", "odometer")?.let { "пробег на осмотре: $it км" },
                )
            }
            "restrictions" -> {
                val date = row.officialText("dateAdded", "date")
                val type = row.officialText("restrictionType", "ogrkod", "type")
                if (date == null && type == null) return@mapNotNull null
                officialEntry(
                    source,
                    type ?: "Ограничение",
                    date?.officialDate() ?: "дата не указана",
                    row.officialText("regname", "divid", "osn"),
                    row.officialText("osnovanie", "reason"),
                )
            }
            "ownership" -> {
                val ownedFrom = row.officialText("from")
                val ownedTo = row.officialText("to")
                val kindText = row.officialText("simplePersonType", "personType")
                if (ownedFrom == null && ownedTo == null && kindText == null) return@mapNotNull null
                // Only the exact code "Natural" is translated; other person-type text is shown as
                // is, and a missing one becomes a generic owner label.
                val owner = when (kindText) {
                    "Natural" -> "Физическое лицо"
                    else -> kindText ?: "Владелец"
                }
                // The value always puts " — " between two parts, which periodSeparator matches, so
                // classicOwnershipPeriods later reads it as a range; the "—" and "по настоящее
                // время" placeholders are not dates and become open bounds there.
                officialEntry(
                    source, owner,
                    "${ownedFrom ?: "—"} — " +
                        (ownedTo ?: "по настоящее время"),
                    row.officialText("lastOperation"),
                )
            }
            "theft" -> {
                val date = row.officialText("date", "dateAdded", "w_date")
                val region = row.officialText("regname", "region", "w_reg_iniciator")
                if (date == null && region == null) return@mapNotNull null
                // Every theft entry gets the same label, so classicRecords places consecutive
                // theft entries in separate records.
                officialEntry(
                    source, "Розыск",
                    date?.officialDate() ?: "Розыск", region,
                )
            }
            else -> {
                // This else branch is reached only for kind "fines", because unknown kinds already
                // failed above.
                val issued = row.officialText("billDate", "date", "violationDate")
                val article = row.officialText("koapCode", "article", "koap")
                // Negative, non-finite or unparseable amounts count as missing; a valid one is
                // rounded, for example "1500.5" becomes 1501 rubles.
                val amount = row.officialText("summa", "amount", "sum")
                    ?.toDoubleOrNull()?.takeIf { it.isFinite() && it >= 0.0 }
                val number = row.officialText("billNumber", "uin", "number")
                if (issued == null && article == null && amount == null) {
                    return@mapNotNull null
                }
                // The label joins date and article, so a row with only an amount gets an empty
                // label.
                officialEntry(
                    source,
                    listOfNotNull(issued?.officialDate(), article).joinToString(" · "),
                    amount?.let { AppLanguage.Russian.rubles(it.roundToLong()) }
                        ?: "сумма не указана",
                    row.officialText("violationName", "description", "offenceName"),
                    number?.let { "постановление $it" },
                    row.officialText("discountDate", "discountUntil")
                        ?.let { "скидка до ${it.officialDate()}" },
                ).let { entry ->
                    val digits = number?.let { JsonPrimitive(it) }
                    // The raw decision number is kept as a "postNumber" field, and paid is kept as
                    // raw text; classicFineDecision reads postNumber first, and classicFineOpen
                    // reads paid.
                    val paid = row.officialText("paid")?.let { JsonPrimitive(it) }
                    JsonObject(entry + listOfNotNull(digits?.let { "postNumber" to it }, paid?.let { "paid" to it }))
                }
            }
        }
    }
    // Пропущенные ряды делают ответ частичным; частичный ответ без единой записи отклоняется.
    val partial = rows != null && rowEntries.size < rows.size
    // An explicitly empty array is not partial, so it is accepted as an answer with nothing found.
    require(!(partial && rowEntries.isEmpty() && vehicleEntries.isEmpty()))
    // Vehicle entries come first, which shifts the positions used for ids.
    return (vehicleEntries + rowEntries) to partial
}

/**
 * Maps a check kind to a fixed external check page; any kind not listed, such as mileage, returns
 * null.
 */
fun classicOfficialPage(kind: String): String? = when (kind) {
    "accidents", "inspections", "restrictions", "ownership", "theft" ->
        "https://xn--90adear.xn--p1ai/check/auto"
    "insurance" -> "https://nsis.ru/products/osago/check/"
    "fines" -> "https://xn--90adear.xn--p1ai/check/fines"
    "liens" -> "https://www.reestr-zalogov.ru/search/index"
    else -> null
}

/**
 * Formats are tried in this order and the first success wins; strict resolving rejects impossible
 * days instead of adjusting them, and "uu" two-digit years resolve into 2000–2099.
 */
private val recordDates = listOf("dd.MM.uuuu", "dd.MM.uu", "uuuu-MM-dd", "dd/MM/uuuu").map {
    DateTimeFormatter.ofPattern(it).withResolverStyle(ResolverStyle.STRICT)
}
/**
 * Month forms use the default resolver style, and recordDate turns them into the first day of the
 * month.
 */
private val recordMonths = listOf("MM.uuuu", "uuuu-MM").map(DateTimeFormatter::ofPattern)
/**
 * Matches a digit followed by digits and common space characters, so a grouped number like "1 200
 * 000" is one run.
 */
private val entryNumber = Regex("[0-9][0-9 \\u00A0\\u2009\\u202F]*")
/**
 * These fragments are matched by hints as case-insensitive substrings of the label, so a short
 * fragment like "км" also hits any label that contains those letters.
 */
private val mileageLabels = listOf("пробег", "одометр", "odometer", "mileage", "км")
private val priceLabels = listOf("цена", "стоимост", "price", "сумма", "руб")
private val dateLabels = listOf(
    "дата", "date", "публик", "размещ", "выставл", "снят", "провер", "осмотр", "выдан", "период",
)
private val regionLabels = listOf("регион", "город", "област", "место", "region", "city")

/**
 * Режет журнал на записи. Граница ставится, когда подпись (без учёта регистра)
 * в текущей записи повторяется.
 */
fun classicRecords(entries: List<JsonObject>): List<List<JsonObject>> = buildList {
    var current = mutableListOf<JsonObject>()
    // Entries without a label share the null key, so a second unlabelled entry also starts a new
    // record.
    val keys = mutableSetOf<String?>()
    entries.forEach { entry ->
        val key = entry.textAt("label")?.lowercase(Locale.ROOT)
        // Example: labels Date, Mileage, date, Mileage split into [Date, Mileage] and [date,
        // Mileage], because keys are compared in lowercase.
        if (key in keys) {
            // The finished list is added and current is then replaced rather than cleared, so
            // records already added are not changed.
            add(current)
            current = mutableListOf()
            keys.clear()
        }
        current += entry
        keys += key
    }
    // Empty input produces no records, never an empty one.
    if (current.isNotEmpty()) add(current)
}

/**
 * Returns null for null or blank text; otherwise the order below decides which reading wins.
 */
private fun recordDate(value: String?): LocalDate? {
    val text = value?.trim()?.takeIf(String::isNotEmpty) ?: return null
    recordDates.firstNotNullOfOrNull { runCatching { LocalDate.parse(text, it) }.getOrNull() }
        ?.let { return it }
    recordMonths.firstNotNullOfOrNull { runCatching { YearMonth.parse(text, it) }.getOrNull() }
        ?.let { return it.atDay(1) }
    // Only an exactly four-character integer in 1950..2100 is taken as a year, as January 1; any
    // other number is not a date.
    return text.toIntOrNull()?.takeIf { text.length == 4 && it in 1950..2100 }?.let { LocalDate.of(it, 1, 1) }
}

/**
 * Values that recordDate accepts are never amounts, so a date with dots is not read as its day
 * number.
 */
private fun recordAmount(value: String?, allowed: IntRange): Int? {
    if (value == null || recordDate(value) != null) return null
    // Only the first digit run counts, with its inner spaces dropped: "123 456 км" gives 123456. A
    // run too long for Int gives null instead of overflowing.
    val digits = entryNumber.find(value)?.value?.filter(Char::isDigit) ?: return null
    return digits.toIntOrNull()?.takeIf { it in allowed }
}

// Подпись записи содержит один из фрагментов (без учёта регистра).
private fun hints(entry: JsonObject, fragments: List<String>) =
    fragments.any { entry.textAt("label")?.contains(it, ignoreCase = true) == true }

/** Все упоминания пробега по записям журнала, по возрастанию даты. */
fun classicMileage(entries: List<JsonObject>): List<ClassicMileageMark> = classicRecords(entries).mapIndexedNotNull { index, records ->
    // Сначала размеченные поля пробега, потом значение с «км».
    val km = records.firstNotNullOfOrNull { entry -> if (hints(entry, mileageLabels)) entry.classicMileageAmount() else null }
        ?: records.firstNotNullOfOrNull { entry ->
            if (entry.textAt("value").orEmpty().contains("км", ignoreCase = true)) entry.classicMileageAmount() else null
        } ?: return@mapIndexedNotNull null
    // Дата: сначала размеченные поля, затем любая дата в подписи, значении или детали.
    val mentionedAt = records.firstNotNullOfOrNull { entry ->
        if (hints(entry, dateLabels)) recordDate(entry.textAt("value")) else null
    } ?: records.firstNotNullOfOrNull { entry ->
        recordDate(entry.textAt("label")) ?: recordDate(entry.textAt("value")) ?: recordDate(entry.textAt("detail"))
    }
    // Первое нечисловое значение записи становится примечанием.
    val note = records.firstNotNullOfOrNull { entry ->
        entry.textAt("value")?.takeIf {
            // A value becomes the note only if it is not blank, not a date and not a mileage
            // amount; a record with no kilometre amount at all is skipped, and undated marks sort
            // last through LocalDate.MAX, keeping their journal order.
            it.isNotBlank() && recordDate(it) == null && entry.classicMileageAmount() == null
        }
    } ?: records.first().textAt("detail")
    // index — номер записи в журнале до сортировки.
    ClassicMileageMark(km, mentionedAt, note, index)
}.sortedBy { it.date ?: LocalDate.MAX }

/**
 * Mileage counts only within 10..2000000 km, the same range classicListings uses.
 */
private fun JsonObject.classicMileageAmount(): Int? = recordAmount(textAt("value"), 10..2_000_000)

/** Соседние по дате замеры, где пробег упал больше допуска. */
fun classicMileageDrops(marks: List<ClassicMileageMark>): List<Pair<ClassicMileageMark, ClassicMileageMark>> = marks
    // Замеры без даты не сравниваются.
    .filter { it.date != null }
    .zipWithNext()
    .filter { (first, second) -> second.km + odometerToleranceKm < first.km }

/** Объявления из плоского журнала, по убыванию даты. */
fun classicListings(entries: List<JsonObject>): List<ClassicListing> = classicRecords(entries).map { records ->
    // Поля записи разбираются по смыслу, а не по позиции; остальное не теряется.
    var mentionedAt: LocalDate? = null
    // Each field keeps the first qualifying entry; once a field is set, later matching entries
    // fall through to other branches or into leftover.
    var price: Int? = null
    var mileage: Int? = null
    var region: String? = null
    val leftover = mutableListOf<JsonObject>()
    records.forEach { entry ->
        val value = entry.textAt("value").orEmpty()
        // Branches are tried in order, so an entry with a date-like label whose value is "1 500
        // 000 руб" is not a date and can still become the price.
        when {
            mentionedAt == null && hints(entry, dateLabels) && recordDate(value) != null ->
                mentionedAt = recordDate(value)
            // A price needs a price label, a ruble sign or "руб", plus an amount in
            // 1000..100000000.
            price == null && (hints(entry, priceLabels) ||
                value.contains('₽') || value.contains("руб", ignoreCase = true)) &&
                recordAmount(value, 1_000..100_000_000) != null ->
                price = recordAmount(value, 1_000..100_000_000)
            mileage == null && (hints(entry, mileageLabels) ||
                value.contains("км", ignoreCase = true)) &&
                recordAmount(value, 10..2_000_000) != null ->
                mileage = recordAmount(value, 10..2_000_000)
            // Region takes any non-blank text from an entry with a region-like label, without
            // further parsing.
            region == null && value.isNotBlank() && hints(entry, regionLabels) ->
                region = value
            // Дата без подписи берётся, если другой даты ещё нет.
            mentionedAt == null && recordDate(value) != null -> mentionedAt = recordDate(value)
            else -> leftover += entry
        }
    }
    // Listings without a date sort last, because LocalDate.MIN is used in the descending order.
    ClassicListing(mentionedAt, price, mileage, region, leftover)
}.sortedByDescending { it.date ?: LocalDate.MIN }

/**
 * Keeps the trimmed original text, not a reformatted date, and only when recordDate accepts it.
 */
private fun ownershipDate(raw: String?): String? = raw?.trim()?.takeIf { recordDate(it) != null }

/**
 * The whole trimmed, lowercased text must match, so "Natural" and "Физическое лицо" both become
 * Person; anything else is Unknown.
 */
private fun ownerType(raw: String?): ClassicOwnerType = when (raw?.trim()?.lowercase(Locale.ROOT)) {
    "физическое лицо", "natural" -> ClassicOwnerType.Person
    "юридическое лицо", "legal" -> ClassicOwnerType.Company
    else -> ClassicOwnerType.Unknown
}
/**
 * The dash needs whitespace on both sides, so hyphenated dates such as uuuu-MM-dd are not split.
 */
private val periodSeparator = Regex("\\s+[—–-]\\s+")

/** Периоды владения: сначала из записей с границами «С»/«По», затем из строк «от — до». */
fun classicOwnershipPeriods(entries: List<JsonObject>): List<ClassicOwnershipPeriod> {
    // Значения вида «от — до» разбираются отдельно от записей с границами.
    val (ranged, plain) = entries.partition { entry ->
        entry.textAt("value")?.let(periodSeparator::containsMatchIn) == true
    }
    // Label matching ignores case but not surrounding spaces.
    val subField = { group: List<JsonObject>, name: String ->
        group.firstOrNull { aspect -> aspect.textAt("label").equals(name, ignoreCase = true) }
            ?.textAt("value")
    }
    // Grouped periods come first and ranged ones follow; the result is not sorted by date.
    return classicRecords(plain).mapNotNull { group ->
        val from = ownershipDate(subField(group, "С"))
        val to = ownershipDate(subField(group, "По"))
        // «Период владения» без границ — пустой ряд таблицы.
        if (from == null && to == null) return@mapNotNull null
        // Note labels are compared exactly and case-sensitively.
        val notes = setOf(
            "Операция", "Регион",
            "Состояние учёта",
        )
        ClassicOwnershipPeriod(
            from, to, ownerType(subField(group, "Владелец")),
            group.filter { it.textAt("label") in notes },
        )
    } + ranged.mapNotNull { entry ->
        val parts = entry.textAt("value").orEmpty().split(periodSeparator, limit = 2)
        // With limit 2, only the first spaced dash splits; in "<date> — по настоящее время" the
        // end fails ownershipDate and becomes null while the start is kept.
        val from = ownershipDate(parts.getOrNull(0))
        val to = ownershipDate(parts.getOrNull(1))
        if (from == null && to == null) {
            null
        } else {
            // For ranged values, the entry label is read as the owner type, which matches the
            // ownership entries that manualClassicEntries builds.
            ClassicOwnershipPeriod(from, to, ownerType(entry.textAt("label")), emptyList())
        }
    }
}

// Пробелы (в том числе NBSP) убираются, чтобы одно постановление не дало два разных номера.
/** Номер постановления из записи штрафа в нормализованном виде. */
fun classicFineDecision(entry: JsonObject): String? = buildList {
    // Сначала явные поля номера, затем значение «Постановление» и деталь записи.
    add(entry.textAt("postNumber"))
    // Candidates are checked in this order, and the first one that passes the check below wins, so
    // a malformed postNumber falls through to billNumber.
    add(entry.textAt("billNumber"))
    add(entry.textAt("uin"))
    if (entry.textAt("label")?.trim().equals("Постановление", ignoreCase = true)) {
        add(entry.textAt("value"))
    }
    // Takes the text after "постановление" up to the next "·", the form officialEntry writes into
    // fine details; the trailing space is removed below.
    add(entry.textAt("detail")?.let(decisionInDetail::find)?.groupValues?.get(1))
}.firstNotNullOfOrNull { raw ->
    // Номер: 1–64 символа из букв, цифр и дефиса, хотя бы одна цифра.
    val compact = raw?.trim()?.removePrefix("№")?.filterNot { it.isWhitespace() }?.uppercase(Locale.ROOT)
    // Example: "№ 188 101 77" becomes "18810177". Values with dots or slashes, or with no digit,
    // are rejected; isLetterOrDigit accepts Cyrillic letters too.
    compact?.takeIf { value ->
        value.length in 1..64 && value.any { it.isDigit() } && value.all {
            it.isLetterOrDigit() || it == '-'
        }
    }
}

/** Открытое ли начисление, по возможности с точным флагом внутри `entry`. */
fun classicFineOpen(entry: JsonObject): Boolean {
    // The paid flag decides only when it is exactly "true" or "false" after trimming and
    // lowercasing; any other text falls through to the status.
    entry.textAt("paid")?.trim()?.lowercase(Locale.ROOT)?.let { value ->
        if (value == "true" || value == "false") return value == "false"
    }
    // Без флага paid — по статусу: поле status или значение с подписью «Статус».
    val status = (
        entry.textAt("status") ?: entry.textAt("value").takeIf {
            entry.textAt("label")?.trim().equals(
                "Статус",
                ignoreCase = true,
            )
        }
        )
    // Missing, unknown or any other status counts as not open.
    return status?.trim()?.lowercase(Locale.ROOT) in setOf(
        "open", "unpaid", "открыто", "не оплачен", "не оплачено",
    )
}

/**
 * Копит известные постановления; новыми считаются те, которых в наблюдении
 * ещё не было. Первое наблюдение ничего новым не считает.
 */
fun classicFinesObservation(
    previous: ClassicFinesObservation?,
    checkedAt: Instant,
    current: Set<String>,
): Pair<ClassicFinesObservation, Set<String>> = if (previous == null) {
    // The first observation stores current as known but reports nothing as new.
    ClassicFinesObservation(checkedAt, current) to emptySet()
} else if (!checkedAt.isAfter(previous.checkedAt)) {
    // Более старый или одновременный ответ наблюдение не меняет.
    previous to emptySet()
} else {
    // Example: known {A, B} with current {B, C} gives known {A, B, C} and new {C}; known numbers
    // are never removed.
    ClassicFinesObservation(checkedAt, previous.known + current) to (current - previous.known)
}

// --- Правило: страховка ---
/** Ответ по полису — только если в секции ровно один номер полиса. */
fun classicPolicyAnswer(section: JsonObject?): DossierPolicyAnswer? {
    // Needs kind "insurance" and a status in answeredClassicStatuses; a missing section gives
    // null.
    if (section == null || section.textAt("kind") != "insurance" ||
        section.textAt("status") !in answeredClassicStatuses
    ) return null
    val entries = classicRows(section)
    // Несколько разных номеров — ответа нет.
    val policies = entries
        .filter { it.textAt("label").equals("Номер полиса", ignoreCase = true) }
        .mapNotNull { entry -> entry.textAt("value")?.let(::policyDigits)?.takeIf(String::isNotEmpty) }
        .distinct()
    // Repeats of one number count once because of distinct; zero numbers or two different ones
    // give null.
    val policy = policies.singleOrNull() ?: return null
    // Series and insurer default to empty text when absent.
    val series = entries.classicPolicyValue(
        "Серия полиса",
    ).orEmpty()
    val insurer = entries.classicPolicyValue(
        "Страховая",
        "Страховая компания",
    ).orEmpty()
    return DossierPolicyAnswer(
        policy, series, insurer,
        entries.classicPolicyDate("Действует с"),
        entries.classicPolicyDate("Действует до"),
    )
}

/**
 * Labels are tried in order across all entries, so "Страховая" anywhere beats "Страховая
 * компания"; empty values and "—" are skipped.
 */
private fun List<JsonObject>.classicPolicyValue(vararg labels: String) =
    labels.firstNotNullOfOrNull { label ->
        firstNotNullOfOrNull { entry ->
            entry.textAt("value")?.trim()?.takeIf {
                it.isNotEmpty() && entry.textAt("label").equals(label, ignoreCase = true) &&
                    it != "—"
            }
        }
    }

/**
 * Only the first ten characters are parsed, so trailing time text is ignored; a parsed date
 * becomes its start of day in UTC, and unparseable text gives null.
 */
private fun List<JsonObject>.classicPolicyDate(label: String): Instant? =
    classicPolicyValue(label)
        ?.take(10)
        ?.let { text ->
            policyDateFormats.firstNotNullOfOrNull { format ->
                runCatching { LocalDate.parse(text, format) }.getOrNull()
            }
        }?.atStartOfDay()?.toInstant(ZoneOffset.UTC)

private val policyDateFormats = listOf("dd.MM.uuuu", "uuuu-MM-dd").map {
    DateTimeFormatter.ofPattern(it).withResolverStyle(ResolverStyle.STRICT)
}

/**
 * Used with matchEntire, so the whole trimmed value must be the amount, and "Итого 1 500 ₽" is
 * rejected; a space before the sign falls into the digit group and is filtered out later.
 */
private val rubleAmount = Regex(
    "([0-9][0-9 \\u00A0\\u2009\\u202F]*)(?:₽|руб\\.?)",
    RegexOption.IGNORE_CASE,
)
private val plainAmount = Regex("[0-9][0-9 \\u00A0\\u2009\\u202F]*")

/** Номер постановления внутри строки detail. */
private val decisionInDetail = Regex(
    "(?:^| · )постановление\\s*№?\\s*([^·]+)",
    RegexOption.IGNORE_CASE,
)

/** Сумма начислений: значения вида «N ₽» или чистое число в поле суммы. */
fun classicFinesTotal(entries: List<JsonObject>): Long? {
    // Чистое число без валюты принимается только в поле с подписью суммы.
    val amounts = entries.mapNotNull { entry ->
        val value = entry.textAt("value")?.trim() ?: return@mapNotNull null
        val label = entry.textAt("label")?.trim()?.lowercase(Locale.ROOT)
        // Example: "1 500 ₽" plus "500" under the label "Сумма" gives 2000; a bare "500" under any
        // other label is ignored.
        val amount = rubleAmount.matchEntire(value)?.groupValues?.get(1)
            ?: value.takeIf { label in setOf("сумма", "сумма штрафа", "sum", "amount") && plainAmount.matches(it) }
        // A digit string too long for Long is dropped instead of failing the total.
        amount?.filter(Char::isDigit)?.toLongOrNull()
    }
    // Returns null when nothing was parsed, which differs from a real zero total.
    if (amounts.isEmpty()) return null
    var total = 0L
    // Amounts hold only digits, so they are never negative; the check before each addition returns
    // null instead of wrapping around.
    for (amount in amounts) {
        // При переполнении суммы нет.
        if (total > Long.MAX_VALUE - amount) return null
        total += amount
    }
    return total
}

/** Итог classic-проверки: подпись, счётчики статусов, находки и время последней проверки. */
fun classicSummary(
    statuses: Map<String, ClassicStatus>,
    sections: Map<String, JsonObject>,
    mileageRolledBack: Boolean,
): ClassicSummary {
    // Only these kinds with findings are serious; mileage joins them only when a rollback was
    // detected.
    val serious = listOf("theft", "restrictions", "liens").filter { statuses[it] == ClassicStatus.Findings }
        .toMutableList()
    if (statuses["mileage"] == ClassicStatus.Findings && mileageRolledBack) {
        serious += "mileage"
    }
    val caution = listOf("accidents", "fines").filter { statuses[it] == ClassicStatus.Findings }
    val findings = serious + caution
    val counts = statuses.values.groupingBy { it }.eachCount()
    // Precedence: any listed finding, then any busy kind, then findings or empty results. Findings
    // only in unlisted kinds, such as mileage without rollback, therefore get the empty label.
    val label = when {
        findings.isNotEmpty() -> R.string.garage_classic_found
        ClassicStatus.Busy in counts -> R.string.garage_classic_busy
        ClassicStatus.Findings in counts || ClassicStatus.Empty in counts ->
            R.string.garage_classic_empty
        else -> R.string.garage_classic_idle
    }
    // Only kinds present in statuses contribute; a section without provenance or with an
    // unparseable time is skipped, and the result is null when none remain.
    val capturedAt = statuses.keys.mapNotNull { kind ->
        val value = sections[kind]?.objectAt("provenance")?.textAt("checkedAt")
        checkedTime(value)
    }.maxOrNull()
    // statuses.size is passed as the total number of kinds, and the last flag tells whether any
    // serious finding exists.
    return ClassicSummary(label, counts, statuses.size, findings, capturedAt, serious.isNotEmpty())
}
