/*
 * Holds the limits that `send` checks, computes the edition fingerprints for an order, and decodes
 * the server's sign-request object. `studioSigningEdition` pairs `naryadFingerprint` with a
 * SHA-256 of the printed fields. `decodeOwnerSignRequest` maps the status, keeps the URL only for
 * pending requests, and throws `IOException` when `id`, `createdAt` or `expiresAt` is absent or
 * malformed.
 */
@file:JvmName("StudioOwnerSigningApiKt")

package ru.rennono.inucar.feature.studiowork.clientorder

import java.io.IOException
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.rennono.inucar.data.blobs.sha256
import ru.rennono.inucar.feature.studiowork.StudioBook
import ru.rennono.inucar.feature.studiowork.StudioOrder
import ru.rennono.inucar.feature.studiowork.naryadFingerprint
import ru.rennono.inucar.feature.studiowork.settings.string
import ru.rennono.inucar.feature.studiowork.team.studioInstant
import ru.rennono.inucar.feature.studiowork.team.studioUuid

/**
 * 5 × 1024 × 1024 = 5,242,880 bytes, used as an inclusive upper bound.
 */
internal const val MaxPdfSize = 5 * 1024 * 1024
internal val PdfHeader = "%PDF-".encodeToByteArray()
/**
 * `matches` requires the whole string to fit, so 63 or 65 characters fail.
 */
internal val Sha = Regex("[a-f0-9]{64}")

/** Отпечатки редакции: SHA-256 печатаемых полей в JSON с экранированием `/`. */
fun studioSigningEdition(order: StudioOrder, book: StudioBook): StudioSigningEdition {
    val printed = buildJsonObject {
        // Truncating to seconds keeps fractional seconds from changing the print fingerprint.
        order.acceptedOn?.let { put("acceptedOn", it.truncatedTo(ChronoUnit.SECONDS).toString()) }
        order.dueOn?.let { put("dueOn", it.truncatedTo(ChronoUnit.SECONDS).toString()) }
        put("note", order.note)
    }
    // The hashed text is the serialized object with every "/" replaced by "\/", including any
    // slash inside the note. Missing dates are omitted rather than written as null, and the keys
    // keep their insertion order.
    return StudioSigningEdition(naryadFingerprint(order, book), sha256(printed.toString().replace("/", "\\/").toByteArray()))
}

internal fun decodeOwnerSignRequest(request: JsonObject): StudioOwnerSignRequest {
    // An unknown status decodes as null instead of throwing.
    val status = when (request.string("status")) {
        "pending" -> StudioOwnerSignRequest.Status.Pending
        "changed" -> StudioOwnerSignRequest.Status.Changed
        "signed" -> StudioOwnerSignRequest.Status.Signed
        "expired" -> StudioOwnerSignRequest.Status.Expired
        else -> null
    }
    // Подписываемая ссылка допустима только у актуального запроса.
    var url = request.string("url")
    if (status != StudioOwnerSignRequest.Status.Pending) url = null
    // A retained URL must parse as a share-order link, or the whole request is rejected.
    if (url != null && StudioLinkParser.shareOrder(url, true) == null) throw IOException()
    return StudioOwnerSignRequest(
        id = studioUuid(request.string("id")) ?: throw IOException(),
        status = status,
        url = url,
        createdAt = studioInstant(request.string("createdAt")) ?: throw IOException(),
        expiresAt = studioInstant(request.string("expiresAt")) ?: throw IOException(),
        signedAt = studioInstant(request.string("signedAt")),
        signerName = request.string("signerName"),
    )
}
