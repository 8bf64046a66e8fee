/*
 * Derives and checks the data behind a studio's signature on a work order. It builds edition
 * fingerprints, finds an earlier studio signature that can be reused, normalizes signer names,
 * links remote sign requests to stored signatures, verifies the signed PDF and PNG files, formats
 * Moscow time and validates sign links. Request state passes through matches and isWaitingForBook
 * into studioSignatureRejection. loadStudioSignedFiles reads the files on the IO dispatcher and
 * throws when any check fails.
 */
package ru.rennono.inucar.feature.studiowork

import java.io.File
import java.net.URI
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.rennono.inucar.data.blobs.sha256
import ru.rennono.inucar.feature.studiowork.clientorder.studioSignaturePng

/**
 * 5 × 1024 × 1024 = 5,242,880 bytes, the upper size limit for a signed PDF, checked both on the
 * file length and on the loaded bytes.
 */
const val studioSignPdfMaxBytes = 5 * 1024 * 1024

private val studioSignPdfHeader = "%PDF-".encodeToByteArray()

fun studioNaryadEdition(order: StudioOrder, book: StudioBook): StudioNaryadEdition =
    StudioNaryadEdition(naryadFingerprint(order, book), naryadPrintFingerprint(order))

fun reusableStudioProof(
    snapshot: StudioBookFile,
    orderId: String,
    edition: StudioNaryadEdition,
    name: String,
    png: ByteArray,
): StudioSignature? {
    // A name that normalizes to null can never match a stored signer, so the search is skipped.
    val signer = studioSignerName(name) ?: return null
    val order = snapshot.book.order(orderId) ?: return null
    // A proof is reused only if the archived digest of its image equals the hash of the new PNG,
    // besides matching role, signer and both fingerprints; the first such signature wins.
    val fingerprint = sha256(png)
    return snapshot.book.naryadSignatures(order).firstOrNull { signature ->
        signature.role == StudioSignerRole.studio &&
            signature.signerName == signer &&
            signature.documentFingerprint == edition.fingerprint &&
            signature.printFingerprint == edition.printFingerprint &&
            snapshot.files[signature.imageFileName] == fingerprint
    }
}

fun studioSignerName(raw: String): String? =
    raw.replace(Regex("[\\p{Z}\\s]+"), " ").trim()
        .takeIf { it.codePointCount(0, it.length) <= 80 && it.codePoints().anyMatch(Character::isLetter) }

/**
 * A request matches only a client-app signature whose image is named client-<id>.png, ignoring
 * case.
 */
fun StudioRemoteSignRequest.matches(signature: StudioSignature?): Boolean =
    signature != null && signature.fromClientApp && signature.imageFileName.equals("client-$id.png", ignoreCase = true)

/**
 * True when the request is signed but the book holds no signature, or an older, non-matching one,
 * so the book has not yet caught up with the request.
 */
fun StudioRemoteSignRequest.isWaitingForBook(signature: StudioSignature?): Boolean =
    status == "signed" && signedAt != null &&
        !matches(signature) &&
        (signature == null || signature.signedAt < signedAt)

internal fun ByteArray.hasStudioPdfHeader(): Boolean =
    size >= studioSignPdfHeader.size && studioSignPdfHeader.indices.all { this[it] == studioSignPdfHeader[it] }

/**
 * A null digest accepts any hash, so with both digests null only the size and the "%PDF-" header
 * decide.
 */
fun studioSignedPdfMatches(pdf: ByteArray, bookDigest: String?, requestDigest: String?): Boolean {
    if (pdf.size > studioSignPdfMaxBytes || !pdf.hasStudioPdfHeader()) return false
    val actual = sha256(pdf)
    return (bookDigest == null || bookDigest == actual) && (requestDigest == null || requestDigest == actual)
}

suspend fun loadStudioSignedFiles(
    store: StudioBookStore,
    version: StudioBookFile,
    signature: StudioSignature,
    request: StudioRemoteSignRequest?,
): StudioSignedFiles? {
    val documentName = signature.documentFileName ?: return null
    val pdf = store.resolveAttachment(version, documentName) ?: return null
    val png = store.resolveAttachment(version, signature.imageFileName) ?: return null
    // The request's PDF digest counts only when the request belongs to this very signature.
    val archivedPdfDigest = request?.takeIf { it.matches(signature) }?.documentSha256
    val archivedPngDigest = version.files[signature.imageFileName]
    val verified = withContext(Dispatchers.IO) {
        // The length is checked before reading, so an empty or oversized file is rejected without
        // being loaded.
        val validPdf = pdf.length() in 1..studioSignPdfMaxBytes.toLong() &&
            studioSignedPdfMatches(pdf.readBytes(), version.files[documentName], archivedPdfDigest)
        if (!validPdf) return@withContext false
        // The PNG must be between 8 bytes and 512 KiB (524,288 bytes).
        if (png.length() !in 8..524_288L) return@withContext false
        val imageBytes = png.readBytes()
        if (!studioSignaturePng(imageBytes) ||
            archivedPngDigest != null && sha256(imageBytes) != archivedPngDigest
        )
            return@withContext false
        true
    }
    // A missing name or attachment returns null, but any failed content check throws.
    if (!verified) throw StudioInvalidSignedPdf()
    return StudioSignedFiles(pdf, png)
}

fun studioSignatureRejection(
    request: StudioRemoteSignRequest?,
    signature: StudioSignature?,
    state: StudioSignatureState,
): StudioSignatureRejection? =
    when {
        // A pending request never produces a rejection.
        request?.status == "pending" -> null
        request != null && request.isWaitingForBook(signature) -> StudioSignatureRejection(request.id, request.signerName.orEmpty())
        // Without a waiting request, a signed client-app signature yields a rejection whose id
        // comes from its image name, e.g. client-42.png gives 42.
        state == StudioSignatureState.Signed && signature != null && signature.fromClientApp ->
            StudioSignatureRejection(
                signature.imageFileName.removePrefix("client-").removeSuffix(".png"),
                signature.signerName,
            )
        else -> null
    }

/**
 * The zone is fixed to Europe/Moscow whatever the device zone is, and dateOnly drops the time
 * part.
 */
fun studioMoscowTime(time: Instant, dateOnly: Boolean = false): String =
    DateTimeFormatter.ofPattern(if (dateOnly) "dd.MM.uuuu" else "dd.MM.uuuu HH:mm")
        .withZone(ZoneId.of("Europe/Moscow"))
        .format(time)

/**
 * The URL must parse, its part before '?' must be an order link, it must have no fragment, and its
 * query must be exactly s= followed by 22 characters from letters, digits, '_' and '-'.
 */
internal fun isStudioSignLink(url: String): Boolean =
    runCatching { URI(url) }.getOrNull() != null &&
        isStudioOrderLink(url.substringBefore('?')) &&
        URI(url).rawFragment == null &&
        URI(url).rawQuery?.matches(Regex("s=[A-Za-z0-9_-]{22}")) == true
