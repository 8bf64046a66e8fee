/*
 * Turns raw VIN and plate input into a CheckTarget, encodes check requests, decodes replies and
 * the wallet balance, and vets result links. CYRILLIC and LATIN map characters by shared index:
 * VINs are mapped one way, plates the other. A link must pass checkHttpsUrl and then match the
 * host set listed under its id.
 */
package ru.rennono.inucar.feature.dossier

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import ru.rennono.inucar.data.apiJson
import ru.rennono.inucar.feature.garage.isFullVin

private const val ALLOWED_VIN = "ABCDEFGHJKLMNPRSTUVWXYZ0123456789"
private const val CYRILLIC = "\u0410\u0412\u0415\u041a\u041c\u041d\u041e\u0420\u0421\u0422\u0423\u0425"
private const val LATIN = "ABEKMHOPCTYX"
/**
 * One CYRILLIC letter, three digits, two letters, then two or three digits; the whole string must
 * match.
 */
private val platePattern = Regex("[$CYRILLIC][0-9]{3}[$CYRILLIC]{2}[0-9]{2,3}")

private val hosts = mapOf(
    "specs" to setOf("vpic.nhtsa.dot.gov"),
    "recallsRu" to setOf("easy.gost.ru", "www.rst.gov.ru", "rst.gov.ru"),
    "recallsUs" to setOf("www.nhtsa.gov", "nhtsa.gov", "api.nhtsa.gov"),
    "taxiKostroma" to setOf("dtdh.kostroma.gov.ru"),
    "purchaseHistory" to setOf(
        "xn--80aebkobnwfcnsfk1e0h.xn--p1ai",
        "xn--90adear.xn--p1ai",
        "www.gibdd.ru",
        "gibdd.ru",
    ),
)

/**
 * Example: "abc 123" uppercases to "ABC 123", the space is dropped as not in ALLOWED_VIN, giving
 * "ABC123"; output is capped at 17 characters.
 */
fun cleanCheckVin(input: String): String = input
    .uppercase()
    .map { char ->
        CYRILLIC.indexOf(char).takeIf { it >= 0 }?.let { LATIN[it] } ?: char
    }
    .filter { it in ALLOWED_VIN }
    .take(17)
    .joinToString("")

fun checkTarget(vin: String, rawPlate: String?, purchase: Boolean = false): CheckTarget? {
    val cleanVin = cleanCheckVin(vin)
    val target = CheckTarget(
        vin = cleanVin.takeIf(::isFullVin),
        plate = (rawPlate ?: "")
            .uppercase()
            .filterNot(Char::isWhitespace)
            .map { char ->
                LATIN.indexOf(char).takeIf { it >= 0 }?.let { CYRILLIC[it] } ?: char
            }
            .joinToString("")
            .takeIf { it.matches(platePattern) },
    )
    // A purchase check keeps only the VIN and gives null without one; otherwise the result is null
    // only when both the VIN and the plate failed.
    return if (purchase) target.vin?.let { CheckTarget(vin = it) }
    else target.takeIf { it.vin != null || it.plate != null }
}

fun decodeCheckReply(payload: String): CheckReply =
    apiJson.decodeFromString<CheckReply>(payload)

// Кошелёк принимается только целиком: любая отсутствующая или неверная часть
// отбрасывает весь блок.
fun decodeCheckBalance(payload: String): Int? {
    val wallet = activePayload(payload).objectAt("wallet") ?: return null
    // daily_total is accepted only when it equals 5, and it then bounds both daily_left and bonus.
    val total = wallet.decodeCheckBalanceNumber("daily_total")
        ?.takeIf { it == 5 } ?: return null
    val dailyLeft = wallet.decodeCheckBalanceNumber("daily_left")
        ?.takeIf { it in 0..total } ?: return null
    val bonus = wallet.decodeCheckBalanceNumber("bonus")
        ?.takeIf { it in 0..(Int.MAX_VALUE - total) } ?: return null
    return dailyLeft + bonus
}

/**
 * A quoted "5" gives null while a bare 5 gives 5; missing, non-primitive or non-integer values
 * also give null.
 */
private fun JsonObject.decodeCheckBalanceNumber(key: String): Int? =
    (get(key) as? JsonPrimitive)
        ?.takeUnless { it.isString }
        ?.intOrNull

fun checkRequest(
    target: CheckTarget,
    purpose: CheckPurpose,
    consentVersion: String,
    vehicle: CheckVehicleDetails? = null,
): String = apiJson.encodeToString<CheckStart>(
    CheckStart(
        target = target,
        purpose = purpose,
        spendTryons = false,
        consentVersion = consentVersion,
        vehicle = vehicle,
    ),
)

fun checkHttpsUrl(raw: String?): HttpUrl? =
    raw?.toHttpUrlOrNull()?.takeIf {
        // Null or unparseable input, non-HTTPS schemes and URLs carrying user info all yield null.
        it.isHttps && it.username.isEmpty() && it.password.isEmpty()
    }

fun allowedCheckLink(id: String, raw: String?): String? = checkHttpsUrl(raw)
    ?.takeIf { link ->
        link.port == 443 && hosts[id]?.contains(link.host) == true
    }
    ?.toString()
