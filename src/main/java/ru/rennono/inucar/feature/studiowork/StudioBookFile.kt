/*
 * Holds a loaded StudioBook together with its raw JSON and, grouped by key, the entries that could
 * not be read into the book. Because those entries are kept, their IDs and numbers still count
 * when checking IDs and choosing new numbers.
 */
package ru.rennono.inucar.feature.studiowork

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

data class StudioBookFile(
    val book: StudioBook,
    val raw: JsonObject,
    val unreadable: Map<String, List<JsonElement>>,
    val companyReadOnly: Boolean,
    val files: Map<String, String> = emptyMap()
) {
    /**
     * IDs are lowercased, so callers must compare against lowercased IDs; entries that are not
     * objects or lack a primitive id are skipped.
     */
    fun unreadableIds(key: String): Set<String> =
        unreadable[key].orEmpty()
            .filterIsInstance<JsonObject>()
            .mapNotNull { (it["id"] as? JsonPrimitive)?.contentOrNull?.lowercase() }
            .toSet()

    val unreadableServiceNames: List<String>
        get() = unreadable["services"].orEmpty()
            .filterIsInstance<JsonObject>()
            .mapNotNull { (it["name"] as? JsonPrimitive)?.contentOrNull }

    /**
     * The comparison ignores case, and an entry with no id gives null, which never equals the
     * non-null id.
     */
    fun hasUnreadableInspection(id: String): Boolean =
        unreadable["inspections"].orEmpty()
            .filterIsInstance<JsonObject>()
            .any { (it["id"] as? JsonPrimitive)?.contentOrNull.equals(id, ignoreCase = true) }

    /**
     * The result is one more than the larger of the parsed certificates' maximum and the numbers
     * found in unreadable entries. An empty book gives 1, and addExact throws ArithmeticException
     * instead of wrapping at Long.MAX_VALUE.
     */
    val nextCertificateNumber: Long
        get() {
            val stored = unreadable["certificates"].orEmpty().mapNotNull { (it as? JsonObject)?.get("number")?.number }
            return Math.addExact(maxOf(book.certificates.maxOfOrNull { it.number } ?: 0L, stored.maxOrNull() ?: 0L), 1L)
        }

    /**
     * Orders follow the same rule: book orders numbered 1 to 4 plus an unreadable order numbered 9
     * give 10.
     */
    val nextOrderNumber: Long
        get() {
            val stored = unreadable["orders"].orEmpty().mapNotNull { (it as? JsonObject)?.get("number")?.number }
            return Math.addExact(maxOf(book.orders.maxOfOrNull { it.number } ?: 0L, stored.maxOrNull() ?: 0L), 1L)
        }
}
