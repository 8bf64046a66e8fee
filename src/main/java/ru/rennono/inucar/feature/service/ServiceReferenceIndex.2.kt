/*
 * Normalizes free-text vehicle make and model labels into compact lookup keys, token lists and
 * engine volumes in litres. Keys and tokens share one lowercase step that also turns Russian words
 * for series and class into English. The make alias table is keyed by these keys, and token lists
 * drive the generation-prefix and phrase checks.
 */
package ru.rennono.inucar.feature.service

/**
 * Any run of characters other than letters or digits splits tokens, including hyphens, dots and
 * spaces.
 */
internal val words = Regex("[^\\p{L}\\p{N}]+")
private val generationWords = setOf(
    "седан", "хэтчбек", "хетчбек", "универсал", "купе", "лифтбек", "кабриолет", "пикап",
    "рестайлинг", "дорестайлинг", "новый", "новая", "классика", "classic", "sedan", "hatchback",
    "wagon", "coupe", "liftback", "touring", "estate", "fl", "new", "facelift", "дв", "door"
)
/**
 * Matches one digit, a dot or comma, then one digit, with no digit on either side, so "1,6"
 * matches but "12.5" does not.
 */
private val litersPattern = Regex("(?<![0-9])([0-9])[.,]([0-9])(?![0-9])")
/**
 * Maps each alias key to its canonical make key, e.g. "Мерседес-Бенц" → "mercedesbenz"; canonical
 * names are not keys themselves.
 */
internal val makeAliases: Map<String, String> = mapOf(
    "Chery" to listOf("Cherry", "Чери", "Черри"),
    "Tenet" to listOf("Тенет"),
    "Mercedes-Benz" to listOf("Mercedes", "Мерседес", "Мерседес-Бенц"),
    "Volkswagen" to listOf("VW", "Фольксваген"), "Toyota" to listOf("Тойота"),
    "Hyundai" to listOf("Хендай", "Хёндэ", "Хундай"),
    "Geely" to listOf("Джили"), "Land Rover" to listOf("Ленд Ровер", "Рендж Ровер", "Range Rover"),
    "BMW" to listOf("БМВ"), "Audi" to listOf("Ауди"), "Volvo" to listOf("Вольво"),
    "Cadillac" to listOf("Кадиллак"), "Volga" to listOf("Волга", "ГАЗ"), "Kia" to listOf("Киа"),
    "Nissan" to listOf("Ниссан"), "Chevrolet" to listOf("Шевроле", "Шевролет"),
    "Haval" to listOf("Хавал", "Хавейл", "Хавэйл"), "Exeed" to listOf("Эксид"),
    "LADA" to listOf("ВАЗ", "Лада", "LADA (ВАЗ)"), "Changan" to listOf("Чанган", "Чанъань"),
    "Belgee" to listOf("Белджи"), "Renault" to listOf("Рено"), "Mazda" to listOf("Мазда"),
    "Porsche" to listOf("Порше", "Порш"), "УАЗ" to listOf("UAZ"), "Tesla" to listOf("Тесла"),
    "Great Wall" to listOf("Грейт Вол", "Грейт Волл"), "Tank" to listOf("Танк"),
    "Omoda" to listOf("Омода"), "Jaecoo" to listOf("Джейку", "Джаеку"),
    "Lexus" to listOf("Лексус"), "Mitsubishi" to listOf("Мицубиси", "Митсубиси", "Мицубиши"),
    "Subaru" to listOf("Субару"), "Zeekr" to listOf("Зикр"),
    "Li Auto" to listOf("Li", "Lixiang", "Li Xiang", "Лисян", "Ли Авто"), "BYD" to listOf("Бид"),
    "Jetour" to listOf("Джетур"), "Skoda" to listOf("Škoda", "Шкода"),
    "Ford" to listOf("Форд"), "Honda" to listOf("Хонда"), "GAC" to listOf("ГАК")
).flatMap { (canonical, aliases) -> aliases.map { referenceKey(it) to referenceKey(canonical) } }.toMap()

/**
 * Drops every separator after normalizing, e.g. "BMW 3 серии" → "bmw3series".
 */
internal fun referenceKey(value: String): String = normalizedWords(value).filter { it.isLetterOrDigit() }

/**
 * "класса" is replaced before "класс", because the reverse order would leave "classа".
 */
private fun normalizedWords(value: String): String = value.lowercase()
    .replace("серии", "series")
    .replace("серия", "series")
    .replace("класса", "class")
    .replace("класс", "class")

internal fun modelTokens(value: String): List<String> = normalizedWords(value)
    .split(words)
    .filter { it.isNotEmpty() }

// True when variant is base followed only by generation markers (numbers, roman numerals, body/restyling words).
internal fun isGenerationVariant(variant: String, base: String): Boolean {
    if (variant.isEmpty() || base.isEmpty()) return false
    val variantTokens = modelTokens(variant)
    val baseTokens = modelTokens(base)
    // The variant must be strictly longer than the base and begin with exactly the base's tokens,
    // so identical names return false.
    if (variantTokens.size <= baseTokens.size || variantTokens.take(baseTokens.size) != baseTokens) return false
    val suffix = variantTokens.drop(baseTokens.size)
    // E.g. base "Solaris" and variant "Solaris II" give the suffix ["ii"], made only of
    // roman-numeral letters, so true; "Solaris Hatch" is false.
    return suffix.isEmpty() || suffix.all { token -> token.any(Char::isDigit) || (token.all { it in "ivx" } || token in generationWords) }
}

/**
 * Checks whether generation appears as a contiguous token run in model or engine; null fields
 * count as empty.
 */
internal fun VehicleSupplies.namesGeneration(generation: List<String>): Boolean = listOf(model.orEmpty(), engine.orEmpty())
    .any { value -> modelTokens(value).windowed(generation.size).any { it == generation } }

/**
 * Keeps only values from 0.6 to 8.0 and removes repeats, so "2.0 / 2,0 TSI" gives [2.0].
 */
fun engineVolumes(label: String): List<Double> = litersPattern.findAll(label)
    .map { match -> match.destructured.let { (whole, part) -> "$whole.$part".toDouble() } }
    .filter { it in 0.6..8.0 }
    .distinct()
    .toList()
