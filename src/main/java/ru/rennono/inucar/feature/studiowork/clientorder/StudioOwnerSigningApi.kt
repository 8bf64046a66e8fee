/*
 * Manages the owner sign-request for one order link: `send` uploads a PDF to create it, `current`
 * reads it, and `cancel` and `reject` end it. Every call builds the same path from the order id,
 * which must parse as a studio UUID. `send` checks the PDF, both fingerprints and the signature
 * file name before any network call. It accepts the reply only if the request is pending, has a
 * URL, and the server's `documentSha256` equals the hash of the uploaded bytes. Replies are turned
 * into `StudioOwnerSignRequest` by `decodeOwnerSignRequest`.
 */
package ru.rennono.inucar.feature.studiowork.clientorder

import java.io.IOException
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.rennono.inucar.data.blobs.sha256
import ru.rennono.inucar.feature.studiowork.settings.StudioHttp
import ru.rennono.inucar.feature.studiowork.settings.StudioHttpError
import ru.rennono.inucar.feature.studiowork.settings.obj
import ru.rennono.inucar.feature.studiowork.settings.string
import ru.rennono.inucar.feature.studiowork.team.studioUuid

/** PDF owner-подписи наряда. */
class StudioOwnerSigningApi(private val http: StudioHttp) {
    suspend fun send(orderId: String, pdf: ByteArray, edition: StudioSigningEdition, studioSignatureFile: String): StudioOwnerSignRequest {
        // The size must be between the header length and `MaxPdfSize` (5,242,880 bytes),
        // inclusive. The bytes must start with "%PDF-". Otherwise `require` throws
        // `IllegalArgumentException` before anything is sent.
        require(pdf.size in PdfHeader.size..MaxPdfSize && PdfHeader.indices.all { pdf[it] == PdfHeader[it] })
        // Both fingerprints must be exactly 64 lowercase hex characters, so an uppercase digest is
        // rejected.
        require(Sha.matches(edition.fingerprint) && Sha.matches(edition.printFingerprint))
        // Файл подписи студии: "<uuid>.png".
        require(studioSignatureFile.endsWith(".png", ignoreCase = true) &&
            studioUuid(studioSignatureFile.dropLast(4)) != null)
        // Hashing and uploading one private copy keeps the SHA-256 header matched to the bytes
        // sent, even if the caller changes its array meanwhile.
        val data = pdf.copyOf()
        val payloadSha = sha256(data)
        val response = http.putPdf(path(orderId), data, mapOf(
            "X-Document-SHA256" to payloadSha,
            "X-Document-Fingerprint" to edition.fingerprint,
            "X-Print-Fingerprint" to edition.printFingerprint,
            "X-Studio-Signature-File" to studioSignatureFile,
        ))
        val request = response.obj("request") ?: throw IOException()
        val decoded = decodeOwnerSignRequest(request)
        // A pending request with a null URL is valid to the decoder, but `send` rejects it here,
        // as it does a hash mismatch.
        if (decoded.status != StudioOwnerSignRequest.Status.Pending || decoded.url == null ||
            request.string("documentSha256") != payloadSha) throw IOException()
        return decoded
    }

    suspend fun current(orderId: String): StudioOwnerSignRequest? {
        val response = http.json(path(orderId))
        // An explicit JSON null means no request and returns null. A missing or non-object
        // `request` field throws `IOException` instead.
        if (response["request"] == JsonNull) return null
        return response.obj("request")?.let(::decodeOwnerSignRequest) ?: throw IOException()
    }

    suspend fun cancel(orderId: String) {
        // Deleting a request that does not exist counts as success; every other HTTP error
        // propagates.
        try { http.json(path(orderId), "DELETE") }
        catch (error: StudioHttpError) { if (error.code != "sign_request_not_found") throw error }
    }

    suspend fun reject(orderId: String, requestId: String) {
        http.json(path(orderId) + "/reject", "POST", buildJsonObject {
            // A `requestId` that is not a UUID fails here with `IllegalArgumentException`, before
            // any request is made.
            put("requestID", requireNotNull(studioUuid(requestId)))
        })
    }

    private fun path(orderId: String): String =
        "studio/order-links/${requireNotNull(studioUuid(orderId))}/sign-request"
}
