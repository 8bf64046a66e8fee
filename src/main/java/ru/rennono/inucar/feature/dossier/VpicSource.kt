package ru.rennono.inucar.feature.dossier

import okhttp3.HttpUrl.Companion.toHttpUrl
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.Json
import java.util.Locale
import okhttp3.Request

import ru.rennono.inucar.feature.garage.GarageHttp
import ru.rennono.inucar.feature.garage.isFullVin

/**
 * Источник данных NHTSA vPIC: декодирует VIN через [GarageHttp].
 */
object VpicSource {

    private val endpoint = "https://vpic.nhtsa.dot.gov/api/vehicles/DecodeVinValues"
        .toHttpUrl()

    private val http = GarageHttp(20)

    /**
     * Поля vPIC-записи для [vin], разобранные [parseVpic].
     *
     * Требует полный VIN.
     */
    suspend fun facts(vin: String): Map<String, String> {
        // Fails with IllegalArgumentException before any request is built, so a partial VIN never
        // reaches vPIC.
        require(isFullVin(vin))
        // The VIN becomes an encoded path segment after DecodeVinValues; format=json selects JSON
        // output.
        val url = endpoint.newBuilder()
            .addPathSegment(vin)
            .addQueryParameter("format", "json")
            .build()
        val request = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .build()
        val response = http.exchange(request)
        return parseVpic(response.successfulBody())
    }
}

const val DOSSIER_KIND = "dossier"

/** Разбирает текст в корневой JSON-объект. */
fun activePayload(text: String): JsonObject =
    Json.parseToJsonElement(text).jsonObject

fun JsonObject.objectAt(key: String): JsonObject? = this[key] as? JsonObject

fun JsonObject.arrayAt(key: String): JsonArray? = this[key] as? JsonArray

fun JsonObject.textAt(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

/** Разбирает JSON-тело ответа vPIC в подписанные факты; первый элемент Results обязателен. */
fun parseVpic(body: String): Map<String, String> {
    val results = activePayload(body).arrayAt("Results")
    val first = requireNotNull(results?.firstOrNull() as? JsonObject)

    return buildMap {
        // Строковые поля vPIC → подпись факта.
        val stringFields = mapOf(
            "Make" to "",
            "Model" to "",
            "ModelYear" to "Модельный год",
            "Manufacturer" to "",
            "PlantCity" to "",
            "BodyClass" to "Тип кузова",
            "FuelTypePrimary" to "",
            "DriveType" to "",
            "Trim" to "",
        )
        for ((key, label) in stringFields) {
            vpicField(first, key)?.let { put(label, humanize(it)) }
        }

        // Объём: значения <=0, NaN и бесконечность — мусор vPIC, не пишем.
        vpicField(first, "DisplacementL")?.toDoubleOrNull()
            ?.takeIf { it.isFinite() && it > 0 }?.let {
                put("Объём двигателя", String.format(Locale.ROOT, "", it) + "")
            }

        vpicField(first, "EngineCylinders")?.toIntOrNull()
            ?.takeIf { it > 0 }?.let { put("", it.toString()) }

        // Дробную часть мощности отрезаем по точке; <=0 и мусор не пишем.
        vpicField(first, "EngineHP")?.substringBefore('.')?.toIntOrNull()
            ?.takeIf { it > 0 }?.let { put("Мощность, л.с.", it.toString()) }

        // Turbo: пишем только утверждение «yes»; "No" → ничего не пишем.
        if (vpicField(first, "Turbo").equals("yes", ignoreCase = true)) {
            put("", "")
        }

        // Тип коробки по TransmissionStyle; прочие значения не пишем.
        when (vpicField(first, "TransmissionStyle")?.lowercase()) {
            "automatic" -> put("", "")
            "manual" -> put("", "")
            "dual-clutch transmission (dct)" -> put("", "")
            "continuously variable transmission (cvt)" -> put("", "")
            else -> Unit
        }
        vpicField(first, "TransmissionSpeeds")?.toIntOrNull()
            ?.takeIf { it > 0 }?.let { put("", it.toString()) }
    }
}

/** Нормализованное значение поля: не пустое и не служебная заглушка vPIC (регистронезависимо). */
private fun vpicField(fields: JsonObject, key: String): String? {
    val value = fields.textAt(key)?.trim() ?: return null
    if (value.isBlank() || value.equals("Not Applicable", ignoreCase = true)) return null
    return value
}

/**
 * vPIC в CAPS → человеческий регистр; уже нормальные значения и короткие
 * аббревиатуры (до трёх символов) — как есть.
 */
private fun humanize(v: String): String {
    if (v != v.uppercase()) return v
    return v.split(*charArrayOf()).joinToString(" ") { word ->
        if (word.length <= 3) word else word.split(*charArrayOf()).joinToString("-") {
            it.take(1) + it.drop(1).lowercase()
        }
    }
}

/** meta.owned досье в шапке или null. */
fun JsonObject.ownedDossier(): JsonObject? =
    objectAt("meta")?.objectAt("owned")
