/*
 * Sums item totals without overflow, builds a short name list for services certificates, and fills
 * missing item ids in raw JSON. The first two work on decoded items; the id function works on the
 * undecoded object.
 */
package ru.rennono.inucar.feature.studiowork

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

fun studioCertificateTotal(items: List<StudioCertificateItem>): Long = items.fold(0L) { acc, item ->
    val value = item.total
    // Item totals are never negative, so this check caps the sum: acc = Long.MAX_VALUE - 5 plus
    // value 10 gives Long.MAX_VALUE.
    if (Long.MAX_VALUE - acc < value) Long.MAX_VALUE else acc + value
}

fun studioCertificateServicesSummary(certificate: StudioCertificate): StudioCertificateServicesSummary? {
    if (certificate.kind != StudioCertificateKind.services) return null
    val names = certificate.items
        .map { item ->
            val name = item.name.trim()
            if (name.isEmpty()) {
                null
            } else if (item.qty > 1) {
                "$name ×${item.qty}"
            } else {
                name
            }
        }
        .filterNotNull()
    // Null when every name is blank, so a returned summary always has at least one name.
    if (names.isEmpty()) return null
    // With five names, three are joined with ", " and remainingCount is 2.
    val visibleNames = names.take(3)
    return StudioCertificateServicesSummary(
        names = visibleNames.joinToString(),
        remainingCount = names.size - visibleNames.size,
    )
}

// Assigns stable ids to certificate items stored without one.
fun studioLegacyCertificateItemIds(raw: JsonObject): JsonObject {
    val id = (raw["id"] as? JsonPrimitive)?.contentOrNull?.uppercase() ?: return raw
    // A missing kind passes; only a kind naming no StudioCertificateKind entry leaves raw
    // unchanged.
    if ((raw["kind"] as? JsonPrimitive)?.contentOrNull?.let { value ->
            StudioCertificateKind.entries.any { kind -> kind.name == value }
        } == false) return raw
    val items = raw["items"] as? JsonArray ?: return raw
    val migratedItems = items.mapIndexed { index, element ->
        val item = element as? JsonObject ?: return@mapIndexed element
        if (item["id"] != null && item["id"] != JsonNull) {
            element
        } else {
            // The seed uses the uppercased certificate id and the item's array index.
            JsonObject(item + ("id" to JsonPrimitive(studioStableId("certificateItem:$id:$index"))))
        }
    }
    // The original object comes back when no item needed an id.
    return if (migratedItems == items) raw else JsonObject(raw + ("items" to JsonArray(migratedItems)))
}
