package ru.rennono.inucar.feature.dossier

import java.time.Instant
import java.time.Year
import java.util.Locale
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import ru.rennono.inucar.feature.garage.isFullVin
import ru.rennono.inucar.feature.garage.isGaragePlantName
import ru.rennono.inucar.feature.garage.normalizeOwnerVin

/** id источника в provenance identity-раздела. */
private const val VPIC_ID = ""

/** Имя источника для подписи раздела. */
private const val VPIC_NAME = ""

/**
 * Автоподставляет из vPIC-фактов только пустые поля [previous]: марку, модель, год,
 * объём двигателя, тип кузова. Возвращает поля для merge в header.
 */
fun vpicAutofill(facts: Map<String, String>, previous: JsonObject): Map<String, JsonPrimitive> {
    return buildMap {
        // Марку и модель пишем только поверх пустого значения; марку — ещё и поверх имени завода.
        for ((headerKey, label) in mapOf("brand" to "", "modelName" to "")) {
            val existing = previous.textAt(headerKey).orEmpty()
            if (existing.isBlank() || (headerKey == "brand" && isGaragePlantName(existing))) {
                facts[label]?.takeIf { it.isNotBlank() }?.let { put(headerKey, JsonPrimitive(it)) }
            }
        }
        if (previous.textAt("year") == null) {
            facts["Модельный год"]?.toIntOrNull()
                ?.takeIf { it in 1886..(Year.now().value + 1) }
                ?.let { put("year", JsonPrimitive(it)) }
        }
        if (previous.textAt("engineLiters") == null) {
            // Значение объёма — до первого пробела.
            facts["Объём двигателя"]?.substringBefore(' ')?.toDoubleOrNull()
                ?.takeIf { it.isFinite() && it > 0 }?.let { put("engineLiters", JsonPrimitive(it)) }
        }
        // Тип кузова пуст или «unknown» — берём токен по первому совпадению в классе кузова vPIC.
        val bodyStyleText = previous.textAt("bodyStyleRaw")
        if (bodyStyleText.isNullOrBlank() || previous.textAt("bodyStyleRaw") == "unknown") {
            (facts["Тип кузова"] ?: "").lowercase().let { body ->
                val style = mapOf(
                    "sedan" to "sedan", "hatchback" to "hatchback", "wagon" to "wagon",
                    "coupe" to "coupe", "convertible" to "convertible", "sport utility" to "",
                    "pickup" to "pickup", "" to "",
                ).entries.firstOrNull { body.contains(it.key) }
                if (style != null) {
                    put("bodyStyleRaw", JsonPrimitive(style.value))
                }
            }
        }
    }
}


/**
 * Есть ли у owned-досье с этим VIN identity-раздел vPIC, проверенный не позже суток
 * назад — без сетевого вызова.
 */
fun hasFreshVpic(header: JsonObject?, vin: String, now: Instant): Boolean {
    val owned = header?.ownedDossier() ?: return false
    if (normalizeOwnerVin(owned.textAt("").orEmpty()) != vin) return false
    return hasFreshVpicIdentity(owned, now)
}

private fun hasFreshVpicIdentity(owned: JsonObject, now: Instant): Boolean {
    val identity = owned.arrayAt("sections")
        ?.filterIsInstance<JsonObject>()
        ?.firstOrNull { it.textAt("kind") == "identity" }
        ?: return false
    val provenance = identity.objectAt("provenance") ?: return false
    if (provenance.textAt("sourceId") != VPIC_ID) return false
    val checkedAt = runCatching { Instant.parse(provenance.textAt("checkedAt").orEmpty()) }
        .getOrNull() ?: return false
    // Свежесть — сутки.
    return !checkedAt.isAfter(now) && checkedAt.plusSeconds(86400L).isAfter(now)
}

/**
 * VIN текущего кандидата для запроса vPIC или null; без [force] — только если
 * свежего identity-раздела vPIC ещё нет.
 */
fun candidateVpicVin(dossier: JsonObject?, now: Instant, force: Boolean = false): String? {
    if (dossier == null || !isCurrentCandidate(dossier, now)) return null
    if (!force && hasFreshVpicIdentity(dossier, now)) return null
    return dossier.textAt("")?.takeIf(::isFullVin)
}

/**
 * identity-раздел из vPIC-фактов с общей provenance. id записи детерминирован
 * от [dossierId] и ключа факта.
 */
fun classicVpicIdentity(
    facts: Map<String, String>,
    now: Instant,
    dossierId: String,
): JsonObject {
    val provenance = buildJsonObject {
        put("sourceId", JsonPrimitive(VPIC_ID))
        put("sourceName", JsonPrimitive(VPIC_NAME))
        put("checkedAt", JsonPrimitive(now.toString()))
    }
    val entries = facts.map { (key, value) ->
        buildJsonObject {
            put(
                "",
                JsonPrimitive(
                    UUID.nameUUIDFromBytes("$dossierId:$key".toByteArray()).toString(),
                ),
            )
            put("label", JsonPrimitive(key))
            put("value", JsonPrimitive(value))
            put("provenance", provenance)
        }
    }
    return buildJsonObject {
        put("kind", JsonPrimitive("identity"))
        put("status", JsonPrimitive("available"))
        put("entries", JsonArray(entries))
        put("provenance", provenance)
        put("hasConflict", JsonPrimitive(false))
        if (facts.isEmpty()) {
            put(
                "note",
                JsonPrimitive(
                    "Эта база про такой номер ничего не знает. Она полнее всего по машинам рынка США.",
                ),
            )
        }
    }
}

/**
 * Дописывает identity-раздел vPIC в owned-досье шапки с тем же VIN или заводит новое
 * досье. Прежний identity-раздел сливается с новым через [mergeClassicSection],
 * остальные разделы сохраняются. id досье берётся из существующего, иначе [dossierId].
 */
fun mergeIdentityDossier(
    header: JsonObject?,
    vin: String,
    facts: Map<String, String>,
    now: Instant,
    dossierId: String = UUID.randomUUID().toString(),
): JsonObject {
    val candidate = header?.ownedDossier()
        ?.takeIf { normalizeOwnerVin(it.textAt("").orEmpty()) == vin }
    val otherSections = candidate?.arrayAt("sections")
        ?.filterIsInstance<JsonObject>()
        ?.filter { it.textAt("kind") != "identity" }
        .orEmpty()
    val identitySection = classicVpicIdentity(facts, now, dossierId)
    val owned = buildJsonObject {
        candidate?.forEach { (k, v) -> put(k, v) }
        put("", JsonPrimitive(candidate?.textAt("") ?: dossierId))
        put("purpose", JsonPrimitive("owned"))
        put("", JsonPrimitive(vin))
        put(
            "sections",
            JsonArray(listOf(mergeClassicSection(candidate?.arrayAt("sections")
                ?.filterIsInstance<JsonObject>()
                ?.firstOrNull { it.textAt("kind") == "identity" }, identitySection)) + otherSections),
        )
        put("createdAt", JsonPrimitive(candidate?.textAt("createdAt") ?: now.toString()))
        put("updatedAt", JsonPrimitive(now.toString()))
    }
    val meta = (header?.objectAt("meta") ?: JsonObject(emptyMap())) + ("owned" to owned)
    val files = header?.objectAt("files") ?: JsonObject(emptyMap())
    return JsonObject(
        (header ?: JsonObject(emptyMap())) + ("meta" to JsonObject(meta)) + ("files" to files),
    )
}
