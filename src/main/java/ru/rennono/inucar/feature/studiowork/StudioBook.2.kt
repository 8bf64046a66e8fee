/*
 * Helpers for studio work orders: trimming notes, deciding signature state, hashing JSON snapshots
 * of an order and making IDs. naryadFingerprint looks up the order's car and client in the book,
 * adds the order lines, totals and company terms, and hashes the JSON text with sha256Hex.
 * studioSignatureState compares each signature's stored fingerprint with a freshly computed one.
 * studioStableId turns a seed into a repeatable UUID string, so signatureID gives the same ID for
 * the same order, kind and role.
 */
package ru.rennono.inucar.feature.studiowork

import java.nio.ByteBuffer
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Locale
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

private val studioGrapheme = Regex("""\X""")

// Keeps at most 500 grapheme clusters.
fun studioOrderNote(value: String): String {
    // elementAtOrNull(500) is the 501st cluster, and its start index is where the text is cut;
    // with 500 or fewer clusters there is no such element and the input comes back unchanged.
    val cutoff = studioGrapheme.findAll(value).elementAtOrNull(500)?.range?.first ?: return value
    return value.substring(0, cutoff)
}

/**
 * The checks run in priority order: any fingerprint mismatch gives Outdated even when a role is
 * missing. Getting the fingerprint is skipped for an empty list.
 */
fun studioSignatureState(signatures: List<StudioSignature>, getFingerprint: () -> String): StudioSignatureState {
    if (signatures.isEmpty()) return StudioSignatureState.Unsigned
    val current = getFingerprint()
    return if (signatures.any { it.documentFingerprint != current }) StudioSignatureState.Outdated
    else if (signatures.any { it.role == StudioSignerRole.client } && signatures.none { it.role == StudioSignerRole.studio }) StudioSignatureState.MissingStudio
    else if (signatures.none { it.role == StudioSignerRole.client }) StudioSignatureState.MissingClient
    else StudioSignatureState.Signed
}

fun naryadFingerprint(order: StudioOrder, book: StudioBook): String {
    // Keys are written in alphabetical order, and null optional values are left out rather than
    // written as null; the whole car or client block is left out when the book finds no match for
    // the ID.
    val json = buildJsonObject {
        book.car(order.carID)?.let { car ->
            put("car", buildJsonObject {
                put("brand", car.brand)
                car.mileageKm?.let { mileage -> put("mileage", mileage) }
                put("model", car.model)
                car.plate?.let { plate -> put("plate", plate) }
                put("vin", car.vin)
                car.year?.let { year -> put("year", year) }
            })
        }
        book.client(order.clientID)?.let { client ->
            put("client", buildJsonObject {
                client.inn?.let { inn -> put("inn", inn) }
                put("name", client.name)
                client.organization?.let { organization -> put("organization", organization) }
                put("phone", client.phone)
            })
        }
        put("discount", order.discountRubles)
        put("lines", JsonArray(order.lines.map { line ->
            buildJsonObject {
                put("name", line.name)
                put("price", line.priceRubles)
                put("quantity", line.quantity)
            }
        }))
        put("number", order.number)
        put("terms", book.company.terms)
        put("total", order.totalRubles)
    }
    // Slashes are escaped before hashing.
    return sha256Hex(json.toString().replace("/", "\\/"))
}

fun naryadPrintFingerprint(order: StudioOrder): String {
    val json = buildJsonObject {
        // Timestamps are cut to whole seconds, so sub-second differences do not change this
        // fingerprint.
        order.acceptedOn?.let { put("acceptedOn", it.truncatedTo(ChronoUnit.SECONDS).toString()) }
        order.dueOn?.let { put("dueOn", it.truncatedTo(ChronoUnit.SECONDS).toString()) }
        put("note", order.note)
    }
    return sha256Hex(json.toString().replace("/", "\\/"))
}

fun studioDay(date: Instant, zone: ZoneId = ZoneId.systemDefault()): LocalDate =
    date.atZone(zone).toLocalDate()

fun studioNow(): Instant =
    Instant.now().truncatedTo(ChronoUnit.SECONDS)

fun studioID(): String =
    UUID.randomUUID().toString().uppercase()

/**
 * The order ID is uppercased, so IDs differing only in case give the same signature ID; the seed
 * looks like signature:ABC:naryad:client.
 */
fun signatureID(orderID: String, role: StudioSignerRole, kind: StudioDocumentKind = StudioDocumentKind.naryad): String =
    studioStableId("signature:${orderID.uppercase()}:${kind.name}:${role.name}")

// Name-based UUID: version 5 and RFC 4122 variant bits are set on the SHA-256 digest.
fun studioStableId(seed: String): String {
    val bytes = sha256("inucar-studio:$seed")
    // Byte 6 keeps its low nibble and gets high nibble 5, and byte 8 keeps its low six bits and
    // gets top bits 10. The two getLong calls read only the first 16 of the 32 digest bytes.
    bytes[6] = ((bytes[6].toInt() and 0x0f) or 0x50).toByte()
    bytes[8] = ((bytes[8].toInt() and 0x3f) or 0x80).toByte()
    val buffer = ByteBuffer.wrap(bytes)
    return UUID(buffer.long, buffer.long).toString().uppercase()
}

/**
 * Each byte becomes two lowercase hex digits, giving 64 characters; Locale.ROOT keeps the output
 * the same whatever the device locale.
 */
fun sha256Hex(input: String): String =
    sha256(input).joinToString("") { String.format(Locale.ROOT, "%02x", it) }

/**
 * Kotlin's toByteArray encodes as UTF-8 by default.
 */
private fun sha256(value: String): ByteArray =
    MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
