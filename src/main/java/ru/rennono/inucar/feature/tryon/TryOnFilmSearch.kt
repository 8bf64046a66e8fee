/*
 * Supplies the text helpers for a search over films. Fixed lookup tables map query words to
 * canonical brand names and finish categories and list filler words. Functions normalize free
 * text, fold mixed-script codes to Latin letters and classify a hex color as a FilmColor. No
 * function depends on another's prior call.
 */
package ru.rennono.inucar.feature.tryon

import java.util.Locale
import kotlin.math.max
import kotlin.math.min

/**
 * Only lowercase Cyrillic look-alikes are keys, and any other character passes through
 * foldCatalogCode unchanged.
 */
private val codeHomoglyphs: Map<Char, Char> = mapOf(
    'а' to 'a',
    'в' to 'b',
    'с' to 'c',
    'е' to 'e',
    'н' to 'h',
    'к' to 'k',
    'м' to 'm',
    'о' to 'o',
    'р' to 'p',
    'т' to 't',
    'х' to 'x',
    'у' to 'y',
)

internal val ignoredSearchWords = listOf(
    "пленк", "плен", "цвет", "оттен", "найти", "покажи",
    "film", "color", "renk", "renkli", "bul", "g\u00f6ster",
    "r\u0259ng", "r\u0259ngli", "tap", "g\u00f6st\u0259r", "plyonka",
)

/**
 * Several spellings in either script can map to one canonical name, as three do for SUNMAX.
 */
internal val searchBrandAliases = mapOf(
    "iristek" to "IRISTEK", "иристек" to "IRISTEK",
    "uniondelta" to "UNIONDELTA", "юнионделта" to "UNIONDELTA", "униондельта" to "UNIONDELTA",
    "vega" to "VEGA", "вега" to "VEGA",
    "wematec" to "WEMATEC", "вематек" to "WEMATEC",
    "stek" to "STEK", "стек" to "STEK",
    "sunmax" to "SUNMAX", "санмакс" to "SUNMAX", "сунмакс" to "SUNMAX",
    "oversall" to "OVERSALL", "оверсал" to "OVERSALL", "оверсалл" to "OVERSALL",
    "carlas" to "CARLAS", "карлас" to "CARLAS",
    "platinum" to "PLATINUM", "платинум" to "PLATINUM",
    "elov" to "ELOV", "элов" to "ELOV",
    "fire" to "FIRE PPF", "fireppf" to "FIRE PPF", "файр" to "FIRE PPF",
)

/**
 * A list of pairs rather than a map, so entries keep their declared order.
 */
internal val searchFinishes = listOf(
    "глянц" to "gloss", "глянец" to "gloss", "gloss" to "gloss",
    "мат" to "matte", "матов" to "matte", "matt" to "matte",
    "сатин" to "satin", "satin" to "satin",
    "метал" to "metallic", "metal" to "metallic",
    "перламутр" to "pearl", "pearl" to "pearl",
    "хамелеон" to "chameleon", "chameleon" to "chameleon",
    "карбон" to "carbon", "carbon" to "carbon",
    "особ" to "other", "other" to "other",
    "parlak" to "gloss", "parlaq" to "gloss", "mat" to "matte", "saten" to "satin",
    "metalik" to "metallic", "sedef" to "pearl", "mirvari" to "pearl",
    "bukalemun" to "chameleon", "xameleon" to "chameleon", "karbon" to "carbon",
    "di\u011fer" to "other", "dig\u0259r" to "other",
)

internal fun foldCatalogCode(token: String): String {
    // Mixed Cyrillic/Latin codes: replace Cyrillic look-alikes with their Latin letters.
    return if (token.any { it in 'а'..'я' } && token.any { it in 'a'..'z' || it.isDigit() }) {
        token.map { codeHomoglyphs[it] ?: it }.joinToString("")
    } else {
        token
    }
}

/**
 * NFKD splits accents off and the mark pass drops them, so "Göster-Renk!" becomes "goster renk"
 * and й becomes и.
 */
internal fun normalizeCatalogText(value: String): String =
    java.text.Normalizer.normalize(value, java.text.Normalizer.Form.NFKD)
        .lowercase(Locale.ROOT)
        .replace("\\p{M}+".toRegex(), "")
        .replace("[^\\p{L}\\p{N}]+".toRegex(), " ")
        .trim()

internal fun colorFromHex(hex: String): FilmColor? {
    // Strips a leading # or spaces, so that only exactly six characters get through; a non-hex
    // letter makes toIntOrNull return null.
    val clean = hex.trim { !it.isLetterOrDigit() }
    if (clean.length != 6) return null
    val color = clean.toIntOrNull(16) ?: return null
    val r = (color shr 16 and 0xFF) / 255.0
    val g = (color shr 8 and 0xFF) / 255.0
    val b = (color and 0xFF) / 255.0
    val max = max(r, max(g, b))
    val chroma = max - min(r, min(g, b))
    val saturation = if (max == 0.0) 0.0 else chroma / max
    // Adding 360 before the modulo fixes negative hues: FF00FF takes the max == r branch, giving
    // -60 + 360 = 300.
    val hue = (60 * when {
        chroma == 0.0 -> 0.0
        max == r -> ((g - b) / chroma)
        max == g -> ((b - r) / chroma) + 2
        else -> ((r - g) / chroma) + 4
    } + 360) % 360
    // The first entry that matches wins, so entry order decides overlaps.
    return FilmColor.entries.firstOrNull { it.matches(hue, saturation, max) }
}
