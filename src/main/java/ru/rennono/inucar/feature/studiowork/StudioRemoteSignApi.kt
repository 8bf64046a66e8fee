/*
 * Manages one order's remote signing request over HTTP: it fetches the request with GET, uploads a
 * PDF with PUT, cancels with DELETE and rejects with POST, all through studioLinkCall with the
 * token and 401-refresh callbacks. Before each upload, an unconfirmed attempt (edition, file name,
 * SHA-256 digest) is stored, either as a JSON file in pendingDirectory or in an in-memory map. If
 * the outcome is unclear, reconcile fetches the server state and compares digests to decide
 * whether the upload landed. The stored attempt is cleared after a confirmed upload, after a
 * definite 4xx rejection, or after cancellation.
 */
package ru.rennono.inucar.feature.studiowork

import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import ru.rennono.inucar.data.blobs.sha256
import ru.rennono.inucar.data.sync.recordIdFormat

internal class StudioRemoteSignApi(
    private val accessToken: suspend () -> String?,
    private val client: OkHttpClient = signClient,
    private val base: HttpUrl = "https://crm.example/api/ios/v1/studio/order-links/".toHttpUrl(),
    private val pendingDirectory: File? = null,
    private val refreshAfter401: suspend (String?) -> String? = { null },
) {
    // Used only when pendingDirectory is null. It is keyed by the lowercased order id.
    private val unconfirmed = mutableMapOf<String, UnconfirmedSend>()

    suspend fun fetch(orderId: String): StudioRemoteSignRequest? =
        reply(request("GET", url(orderId)))

    /** Неподтверждённая попытка хранится до ответа сервера; неоднозначный результат сверяется по digest. */
    suspend fun send(
        orderId: String,
        edition: StudioNaryadEdition,
        fileName: String,
        pdf: ByteArray,
    ): StudioRemoteSignRequest {
        val normalized = orderId.lowercase()
        val url = url(normalized)
        // A leftover attempt from an earlier call is checked first. If the server already holds
        // that upload for the same edition, and it is either signed or has the same file name, the
        // upload returns without sending again. Errors from reconcile propagate here.
        readAttempt(normalized)?.let { attempt ->
            val reconciled = reconcile(normalized, attempt)
            if (reconciled != null) {
                if (attempt.edition == edition &&
                    (reconciled.status == "signed" || attempt.fileName == fileName)
                ) {
                    writeAttempt(normalized, null)
                    return reconciled
                }
            }
        }
        // 5_242_880 bytes is 5 × 1024 × 1024, so the limit is 5 MiB.
        if (pdf.size > 5_242_880) {
            throw StudioSignFailure("document_too_large")
        }
        if (!pdf.hasStudioPdfHeader()) throw StudioSignFailure("invalid_document")
        // The digest, the header and the body all come from this one copy, so later changes to the
        // caller's array cannot make them disagree.
        val bytes = pdf.copyOf()
        val attempt = UnconfirmedSend(edition, fileName, bytes.sha256())
        val headers = mapOf(
            "X-Document-SHA256" to attempt.digest,
            "X-Document-Fingerprint" to edition.fingerprint,
            "X-Print-Fingerprint" to edition.printFingerprint,
            "X-Studio-Signature-File" to fileName,
        )
        val body = bytes.toRequestBody("application/pdf".toMediaType())
        // The attempt is persisted before the PUT, so a lost reply or a crash leaves a record that
        // the next send can reconcile.
        writeAttempt(normalized, attempt)
        val confirmed = try {
            reply(request("PUT", url, body, headers))?.also {
                // A reply that is missing, or that lacks this digest or a signLink, raises a
                // StudioSignFailure. That error is not a StudioLinkFailure, so it goes on to
                // reconciliation below.
                if (!attempt.matchesPending(it)) throw StudioSignFailure("invalid_document")
            } ?: throw StudioSignFailure("invalid_document")
        } catch (cause: CancellationException) {
            throw cause
        } catch (ambiguous: Exception) {
            // A 4xx other than 408 counts as a definite refusal, and the attempt is dropped. For
            // example, 409 clears the attempt and rethrows, while 408, 5xx or a network error go
            // to reconciliation.
            if (
                ambiguous is StudioLinkFailure &&
                ambiguous.status in 400..499 &&
                ambiguous.status != 408
            ) {
                writeAttempt(normalized, null)
                throw ambiguous
            }
            // If reconciliation fails or finds nothing, the original error is rethrown and the
            // attempt stays stored for the next send.
            val reconciled = try {
                reconcile(normalized, attempt)
            } catch (cause: CancellationException) {
                throw cause
            } catch (_: Exception) {
                throw ambiguous
            } ?: throw ambiguous
            reconciled
        }
        writeAttempt(normalized, null)
        return confirmed
    }

    suspend fun cancel(orderId: String) {
        try {
            // A reply with cancelled false is reported as a 502 failure.
            val reply = studioJson.decodeFromString<CancellationReply>(request("DELETE", url(orderId)))
            if (!reply.cancelled) throw StudioLinkFailure(502)
        } catch (failure: StudioLinkFailure) {
            // Уже отсутствующий запрос подписи считается отменённым; остальные ошибки пробрасываются.
            if (failure.status != 404 || failure.code != "sign_request_not_found") throw failure
        }
        // The attempt is cleared only after a successful cancel or a 404 sign_request_not_found.
        writeAttempt(orderId.lowercase(), null)
    }

    private suspend fun reconcile(
        orderId: String,
        attempted: UnconfirmedSend,
        ): StudioRemoteSignRequest? {
        // If the server reports no request, the upload is treated as not present.
        val remote = fetch(orderId) ?: return null
        // The remote digest must be 64 lowercase hex characters; otherwise the result is
        // invalid_document, not a mismatch.
        val remoteDigest = remote.documentSha256?.takeIf { sha256Pattern.matches(it) }
            ?: throw StudioSignFailure("invalid_document")
        // A status of changed or expired gives null. A status of pending or signed with a
        // different digest also gives null. Any unknown status throws.
        return when (remote.status) {
            "changed", "expired" -> null
            "pending", "signed" -> {
                if (remoteDigest != attempted.digest) {
                    null
                } else if (attempted.matchesPending(remote)) {
                    remote
                } else if (remote.status == "signed" && remote.signedAt != null) {
                    // signLink может быть уже очищен; совпавший digest достаточен.
                    remote
                } else {
                    throw StudioSignFailure("invalid_document")
                }
            }
            else -> throw StudioSignFailure(null)
        }
    }

    private suspend fun readAttempt(orderID: String): UnconfirmedSend? =
        pendingDirectory?.let { directory ->
            withContext(Dispatchers.IO) {
                // Each order has its own file, named <orderId>.json.
                val file = File(directory, "$orderID.json")
                if (!file.isFile) return@withContext null
                studioJson.decodeFromString<UnconfirmedSend>(file.readText())
            }
        } ?: unconfirmed[orderID]

    private suspend fun writeAttempt(orderID: String, attempt: UnconfirmedSend?) {
        val directory = pendingDirectory
        if (directory == null) {
            if (attempt == null) unconfirmed.remove(orderID) else unconfirmed[orderID] = attempt
            return
        }
        withContext(Dispatchers.IO) {
            val file = File(directory, "$orderID.json")
            if (attempt == null) {
                file.delete()
            } else {
                // The attempt is serialized to JSON before it is written.
                atomicWrite(file, studioJson.encodeToString(attempt).toByteArray())
            }
        }
    }

    /**
     * Отклоняет запрос подписи; requestId проверяется по формату идентификатора записи.
     */
    suspend fun reject(orderId: String, requestId: String) {
        // requestId is lowercased both for the format check and in the body.
        require(recordIdFormat.matches(requestId.lowercase()))
        val body = studioJson.encodeToString(mapOf("requestID" to requestId.lowercase()))
            .toRequestBody("application/json".toMediaType())
        // The target path is base/<orderId>/sign-request/reject.
        request("POST", url(orderId).newBuilder().addPathSegment("reject").build(), body)
    }

    private fun url(orderId: String): HttpUrl {
        // The id is checked and then lowercased, so "ABC…" and "abc…" resolve to the same path
        // base/abc…/sign-request.
        require(recordIdFormat.matches(orderId.lowercase()))
        return base.newBuilder()
            .addPathSegment(orderId.lowercase())
            .addPathSegment("sign-request")
            .build()
    }

    private suspend fun request(
        method: String,
        url: HttpUrl,
        body: RequestBody? = null,
        headers: Map<String, String> = emptyMap(),
    ): String = studioLinkCall(accessToken, client, method, url, body, headers, refreshAfter401)

    private fun reply(body: String): StudioRemoteSignRequest? {
        // The body must be a JSON object with a "request" key; getValue throws if the key is
        // missing. A JSON null value means there is no sign request.
        val element = studioJson.parseToJsonElement(body).jsonObject.getValue("request")
        if (element == JsonNull) return null
        return studioJson.decodeFromJsonElement<StudioRemoteSignRequest>(element).also {
            // The id in the returned request must also match the record id format.
            require(recordIdFormat.matches(it.id.lowercase()))
        }
    }

    @Serializable
    private data class CancellationReply(val cancelled: Boolean)

    @Serializable
    internal data class UnconfirmedSend(
        val edition: StudioNaryadEdition,
        val fileName: String,
        val digest: String,
    ) {
        /**
         * Matching a pending request needs both digest equality and a non-null signLink.
         */
        fun matchesPending(request: StudioRemoteSignRequest?): Boolean = request != null &&
            request.documentSha256 == digest &&
            request.signLink != null
    }

    private companion object {
        /**
         * This client is shared by default. Each call is capped at 60 seconds, and redirects and
         * connection retries are disabled, so a failed PUT is not resent by the client and
         * reconciliation decides the outcome.
         */
        val signClient = OkHttpClient.Builder()
            .callTimeout(60, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .retryOnConnectionFailure(false)
            .build()
        /**
         * The pattern matches lowercase hex SHA-256 only; uppercase digests are rejected.
         */
        val sha256Pattern = Regex("[a-f0-9]{64}")
    }
}
