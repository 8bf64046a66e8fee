/*
 * Builds three marketplace links for a car, in the order drom.ru, avito.ru, auto.ru. Make/model
 * pairs found in plainModels get direct catalog URLs for drom.ru and auto.ru. Other pairs fall
 * back to a Yandex search limited to that site. A caller-supplied source URL replaces the drom
 * link only when it passes the https, port and host check. The avito link is a query search
 * whatever the model.
 */
package ru.rennono.inucar.feature.garage

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

// Ссылки на объявления о продаже: drom.ru, avito.ru и auto.ru.

/** https-адрес с заданным хостом и уже закодированным путём. */
private fun builderFor(host: String, path: String): HttpUrl.Builder =
    HttpUrl.Builder().scheme("https").host(host).encodedPath(path)

/**
 * Sends the same year as both bounds, so the catalog is narrowed to one model year; for example,
 * year 2018 on auto.ru gives year_from=2018&year_to=2018. A null year adds no parameters, which
 * leaves all years in the link.
 */
private fun directLink(
    year: Int?,
    host: String,
    path: String,
    fromParam: String,
    toParam: String,
): String {
    val builder = builderFor(host, path)
    if (year != null) {
        builder.addQueryParameter(fromParam, year.toString())
        builder.addQueryParameter(toParam, year.toString())
    }
    return builder.build().toString()
}

/**
 * For example, "Kia Rio 2015" with site drom.ru becomes text "Kia Rio 2015 купить site:drom.ru",
 * which addQueryParameter percent-encodes.
 */
private fun searchLink(query: String, site: String): String =
    builderFor("yandex.ru", "/search/")
        .addQueryParameter("text", "$query купить site:$site")
        .build()
        .toString()

/** Пары марка/модель в нижнем регистре, для которых строятся прямые ссылки
 *  на каталоги drom.ru и auto.ru; для остальных — поиск через Яндекс. */
private val plainModels: Map<String, Set<String>> = mapOf(
    "audi" to setOf("a3", "a4", "a5", "a6", "a7", "a8", "q3", "q5", "q7", "q8"),
    "bmw" to setOf("x1", "x3", "x4", "x5", "x6", "x7"),
    "cadillac" to setOf("ct4", "ct5", "ct6", "escalade", "xt4", "xt5", "xt6"),
    "chevrolet" to setOf("camaro", "cruze", "malibu", "tahoe"),
    "haval" to setOf("f7", "jolion"),
    "honda" to setOf("accord", "civic", "pilot"),
    "hyundai" to setOf("creta", "elantra", "palisade", "solaris", "sonata", "tucson"),
    "kia" to setOf("carnival", "k5", "mohave", "optima", "picanto", "rio", "seltos",
        "sorento", "soul", "sportage", "stinger"),
    "mitsubishi" to setOf("asx", "lancer", "outlander"),
    "nissan" to setOf("juke", "murano", "patrol", "qashqai", "teana"),
    "porsche" to setOf("cayenne", "macan", "panamera"),
    "renault" to setOf("arkana", "duster", "kaptur", "logan", "sandero"),
    "skoda" to setOf("fabia", "karoq", "kodiaq", "octavia", "rapid", "superb"),
    "subaru" to setOf("forester", "outback"),
    "toyota" to setOf("camry", "corolla", "fortuner", "highlander", "venza"),
    "volkswagen" to setOf("golf", "jetta", "passat", "polo", "tiguan", "touareg"),
    "volvo" to setOf("xc40", "xc60", "xc90"),
)

/**
 * 3 элемента: drom/avito/auto.ru. [source] используется как ссылка на drom.ru
 * только если это https-адрес на порту 443 без учётных данных на drom.ru или
 * его поддомене.
 */
fun marketListingLinks(make: String, model: String, year: Int?, source: String?): List<String> {
    val makeNorm = make.trim().lowercase()
    val modelNorm = model.trim().lowercase()
    // Matching uses the trimmed lowercase names, so " KIA " and "Rio" match. An unknown make
    // returns null from the map, which compares as false.
    val verified = plainModels[makeNorm]?.contains(modelNorm) == true
    // Keeps the user's casing; a null year is dropped by filterNotNull, so no trailing space is
    // left.
    val query = listOf(make.trim(), model.trim(), year?.toString())
        .filterNotNull()
        .joinToString(" ")
    // Because of the dot in the suffix check, "m.drom.ru" passes and "notdrom.ru" does not. An
    // unparsable source becomes null and falls through to the built link.
    val drom = source
        ?.toHttpUrlOrNull()
        ?.takeIf { it.isHttps && it.port == 443 && it.username.isEmpty() &&
            it.password.isEmpty() && (it.host == "drom.ru" || it.host.endsWith(".drom.ru")) }
        ?.toString()
        ?: if (verified) {
            // Verified names come from plainModels and hold only lowercase letters and digits, so
            // they go into the encoded path without escaping.
            directLink(year, "auto.drom.ru", "/$makeNorm/$modelNorm/",
                "minyear", "maxyear")
        } else {
            searchLink(query, "drom.ru")
        }
    return listOf(
        drom,
        builderFor("www.avito.ru", "/all/avtomobili")
            .addQueryParameter("q", query).build().toString(),
        if (verified) directLink(year, "auto.ru", "/cars/$makeNorm/$modelNorm/all/",
            "year_from", "year_to")
        else searchLink(query, "auto.ru"),
    )
}
