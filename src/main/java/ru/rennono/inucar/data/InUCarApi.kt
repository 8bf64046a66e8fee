/*
 * Wraps the app's HTTP API: each public method builds a request under one base URL, sends it,
 * checks the status code and decodes the JSON or binary answer, often sanity-checking the decoded
 * fields before returning them. Requests are built by request(), JSON form posts go through
 * post(), and every call ends in exchange(), which runs OkHttp asynchronously and resumes the
 * suspended coroutine. execute() buffers the whole body into an HttpResult, whose decode() and
 * failure() turn a status and body into a typed value or an ApiFailure. All calls share one client
 * with a 20-second deadline and no redirects or retries; blob uploads use a derived client with a
 * 120-second deadline.
 */
package ru.rennono.inucar.data

import java.io.IOException
import java.time.LocalDate
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import ru.rennono.inucar.data.blobs.blobMime
import ru.rennono.inucar.data.blobs.blobShaFormat
import ru.rennono.inucar.data.sync.PutRecord
import ru.rennono.inucar.data.sync.PutResult
import ru.rennono.inucar.data.sync.SyncPage
import ru.rennono.inucar.data.sync.SyncRecord
import ru.rennono.inucar.feature.account.deletionAccepted
import ru.rennono.inucar.feature.tryon.JobStatus
import ru.rennono.inucar.feature.tryon.RenderEnvelope
import ru.rennono.inucar.feature.tryon.tryOnIdentifier
import ru.rennono.inucar.ui.shell.ClientOrderLink
import ru.rennono.inucar.ui.shell.isStudioJoinToken

/**
 * The base URL ends with a slash, so relative paths resolve beneath it; "auth/refresh" becomes
 * ".../api/ios/v1/auth/refresh". Because redirects are not followed, a 3xx answer comes back as
 * its own status and fails the status checks in each method. With connection retries off, OkHttp
 * does not repeat a request on its own after a connection failure.
 */
class InUCarApi(
    private val baseUrl: HttpUrl = "https://api-server.example/api/ios/v1/".toHttpUrl(),
    private val client: OkHttpClient = OkHttpClient.Builder()
        .callTimeout(20, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .build()
) {
    // Blob uploads get a longer deadline than ordinary API calls.
    private val blobUploadClient by lazy {
        // newBuilder keeps the connection pool and other settings of the main client and changes
        // only the deadline; lazy means it is built on the first putBlob call.
        client.newBuilder()
            .callTimeout(120, TimeUnit.SECONDS)
            .build()
    }

    suspend fun startEmail(
        email: String,
        language: String,
        accessToken: String? = null
    ): EmailCodeStart {
        // The same endpoint serves login and account-deletion codes; sending an access token is
        // what switches the purpose to "account_deletion".
        val purpose = if (accessToken == null) "login" else "account_deletion"
        val response = post(
            "auth/email/start",
            mapOf("email" to email, "purpose" to purpose, "language" to language),
            accessToken
        )
        if (response.status != HTTP_ACCEPTED) throw response.failure()
        val result = response.decode<EmailCodeStart>(HTTP_ACCEPTED)
        // Bounds are inclusive, so expiresIn 3600 passes and 3601 fails, and codeLength 12 passes
        // and 13 fails. Throwing SerializationException makes a well-formed but implausible answer
        // fail the same way as unparseable JSON.
        if (result.status !in emailCodeStatuses 
            || result.expiresIn !in 1..3_600 
            || result.codeLength !in 1..12
        ) {
            throw kotlinx.serialization.SerializationException(
                "Некорректный ответ о выдаче кода"
            )
        }
        return result
    }

    suspend fun verifyEmail(
        email: String,
        code: String,
        inviteCode: String? = null
    ): AuthSessionResponse {
        // inviteCode is added only when present, so the JSON has no "inviteCode" key at all
        // instead of a null value.
        val fields = buildMap {
            put("email", email)
            put("code", code)
            inviteCode?.let { put("inviteCode", it) }
        }
        // decode insists on 200, and validated("email") also rejects a session whose provider is
        // not "email".
        return post("auth/email/verify", fields)
            .decode<AuthSessionResponse>(HTTP_OK)
            .validated("email")
    }

    suspend fun createTelegramChallenge(accessToken: String? = null): TelegramChallenge {
        val purpose = if (accessToken == null) "login" else "account_deletion"
        val response = post(
            "auth/telegram/challenge",
            mapOf("purpose" to purpose),
            accessToken
        )
        if (response.status != HTTP_CREATED) throw response.failure()
        val challenge = response.decode<TelegramChallenge>(HTTP_CREATED)
        // Accept only a plain HTTPS t.me link without credentials.
        val botUrl = challenge.botUrl.toHttpUrlOrNull()
        val validBotUrl = botUrl != null &&
            botUrl.isHttps &&
            botUrl.host == "t.me" &&
            botUrl.port == 443 &&
            botUrl.username.isEmpty() &&
            botUrl.password.isEmpty()
        // challengeId must be a UUID, secret must match the 32–512 character token pattern, and
        // expiresIn must lie in 30..900 inclusive.
        if (
            !validBotUrl ||
            !uuid.matches(challenge.challengeId) ||
            !token.matches(challenge.secret) ||
            challenge.expiresIn !in 30..900
        ) {
            throw kotlinx.serialization.SerializationException(
                "Некорректный запрос подтверждения Telegram"
            )
        }
        return challenge
    }

    // Returns null while Telegram has not confirmed yet (HTTP 202).
    suspend fun pollTelegram(
        challenge: TelegramChallenge,
        inviteCode: String? = null
    ): AuthSessionResponse? {
        val fields = buildMap {
            put("challengeId", challenge.challengeId)
            put("secret", challenge.secret)
            inviteCode?.let { put("inviteCode", it) }
        }
        // No access token is sent; challengeId and secret identify the pending login. The 202 test
        // comes before the 200 test, so "not yet" is never treated as a failure.
        val response = post("auth/telegram/session", fields)
        if (response.status == HTTP_ACCEPTED) return null
        if (response.status != HTTP_OK) throw response.failure()
        return response.decode<AuthSessionResponse>(HTTP_OK)
            .validated("telegram")
    }

    suspend fun confirmEmailDeletion(token: String, email: String, code: String) {
        // Built as a JsonObject instead of going through post() because "confirm" must be a JSON
        // boolean, and post() only encodes string values.
        val body = apiJson.encodeToString(JsonObject.serializer(), buildJsonObject {
            put("email", email)
            put("code", code)
            put("confirm", true)
        }).toRequestBody(jsonType)
        val request = request("auth/email/deletion", token).post(body).build()
        val response = execute(request)
        if (response.status != HTTP_ACCEPTED) throw response.failure()
        // The body is handed to deletionAccepted with false; any exception it throws reaches the
        // caller.
        deletionAccepted(response.body, false)
    }

    suspend fun pollTelegramDeletion(
        token: String,
        challenge: TelegramChallenge
    ): Boolean {
        val response = post(
            "auth/telegram/deletion",
            mapOf("challengeId" to challenge.challengeId, "secret" to challenge.secret),
            token
        )
        if (response.status != HTTP_ACCEPTED) throw response.failure()
        // Same 202 requirement as the email path, but deletionAccepted gets true and its Boolean
        // verdict is returned.
        return deletionAccepted(response.body, true)
    }

    suspend fun clientOrder(link: ClientOrderLink): ClientOrder {
        // No bearer token is sent; the link alone authorises the call, plus X-Sign-Token when the
        // link carries one.
        val response = execute(clientOrderRequest(link).build())
        if (response.status != HTTP_OK) throw response.failure()
        return apiJson.decodeFromString(response.body)
    }

    suspend fun clientDocument(
        token: String,
        link: ClientOrderLink,
        requestId: String,
    ): ClientDocument = exchange(
        clientOrderRequest(link, token, requestId, "document")
            .header("Accept", "application/pdf")
            .build()
    ) { response ->
        if (response.code != HTTP_OK) {
            throw HttpResult(response.code, response.body?.string().orEmpty()).failure()
        }
        val source = response.body?.source() ?: throw InvalidClientDocument()
        // source.request(n) is true once at least n bytes are buffered. Asking for 5,242,881 bytes
        // (5 MiB plus one) rejects anything larger than 5 MiB without reading it all, while a file
        // of exactly 5,242,880 bytes passes.
        if (source.request(5_242_881L)) throw InvalidClientDocument()
        ClientDocument.verified(source.readByteArray(), response.header("X-Document-SHA256"))
    }

    suspend fun clientSignature(
        token: String,
        link: ClientOrderLink,
        requestId: String,
    ): ClientSignatureReceipt {
        val response = execute(clientOrderRequest(link, token, requestId, "signature").build())
        if (response.status != HTTP_OK) throw response.failure()
        return apiJson.decodeFromString(response.body)
    }

    suspend fun submitClientSignature(
        token: String,
        link: ClientOrderLink,
        requestId: String,
        signature: ClientSignatureSubmission,
    ): ClientSignatureReceipt {
        // Measuring the encoded bytes matters because Cyrillic characters take two bytes in UTF-8.
        // A payload over 1,048,576 bytes makes require throw IllegalArgumentException before any
        // request is sent.
        val bytes = apiJson.encodeToString(ClientSignatureSubmission.serializer(), signature)
            .toByteArray(Charsets.UTF_8)
        // The size limit applies to the UTF-8 encoded payload.
        require(bytes.size <= 1_048_576)
        val response = execute(
            clientOrderRequest(link, token, requestId, "signature")
                .post(bytes.toRequestBody(jsonType))
                .build()
        )
        if (response.status != HTTP_OK) throw response.failure()
        return apiJson.decodeFromString(response.body)
    }

    /**
     * Without requestId the path is "public/order-links/{orderToken}"; with it,
     * "public/order-links/{orderToken}/sign-requests/{requestId}/{part}". requestId must be a
     * UUID, otherwise require throws before any URL is built.
     */
    private fun clientOrderRequest(
        link: ClientOrderLink,
        token: String? = null,
        requestId: String? = null,
        part: String? = null,
    ): Request.Builder {
        val path = buildString {
            append("public/order-links/")
            append(link.orderToken)
            requestId?.let {
                require(uuid.matches(it))
                append("/sign-requests/")
                append(it)
                append("/")
                append(part)
            }
        }
        return request(path, token).apply {
            link.signToken?.let { header("X-Sign-Token", it) }
        }
    }

    /**
     * validated() is called without a provider, so a refreshed session from any provider is
     * accepted.
     */
    suspend fun refresh(refreshToken: String): AuthSessionResponse =
        post("auth/refresh", mapOf("refreshToken" to refreshToken))
            .decode<AuthSessionResponse>(HTTP_OK)
            .validated()

    suspend fun logout(accessToken: String) {
        // The POST carries a zero-byte body, and only 204 counts as success.
        val response = execute(
            request("auth/logout", accessToken)
                .post(ByteArray(0).toRequestBody())
                .build()
        )
        if (response.status != HTTP_NO_CONTENT) throw response.failure()
    }

    suspend fun syncPage(token: String, since: String?): SyncPage {
        // The page size is fixed at 50, and since is passed through exactly as the caller gives
        // it.
        val url = checkNotNull(baseUrl.resolve("sync/records")).newBuilder()
            .addQueryParameter("since", since)
            .addQueryParameter("limit", "50")
            .build()
        // request() supplies the headers, and url() then replaces its plain URL with the one that
        // carries the query parameters.
        val response = execute(request("sync/records", token).url(url).build())
        if (response.status != HTTP_OK) throw response.failure()
        return apiJson.decodeFromString(response.body)
    }

    suspend fun putRecord(token: String, record: SyncRecord): PutResult {
        // kind and id travel only in the URL path; the body carries updatedAt, deleted, payload
        // and blobs.
        val body = PutRecord(
            record.updatedAt,
            record.deleted,
            record.payload,
            record.blobs
        )
        val request = request("sync/records/${record.kind}/${record.id}", token)
            .put(apiJson.encodeToString(PutRecord.serializer(), body).toRequestBody(jsonType))
            .build()
        val response = execute(request)
        if (response.status != HTTP_OK) throw response.failure()
        return apiJson.decodeFromString(response.body)
    }

    suspend fun putBlob(token: String, sha: String, bytes: ByteArray) {
        // The hash is checked before it goes into the URL path; a mismatch throws
        // IllegalArgumentException and sends nothing.
        require(blobShaFormat.matches(sha))
        val request = request("sync/blobs/$sha", token)
            .put(bytes.toRequestBody(blobMime(bytes).toMediaType()))
            .build()
        // Uses the 120-second client; the body is read as text only so an error can be parsed, and
        // both 201 and 200 count as success.
        val response = exchange<HttpResult>(request, blobUploadClient) {
            HttpResult(it.code, it.body?.string().orEmpty())
        }
        if (response.status != HTTP_CREATED && response.status != HTTP_OK) throw response.failure()
    }

    suspend fun getBlob(token: String, sha: String): ByteArray? {
        require(blobShaFormat.matches(sha))
        val request = request("sync/blobs/$sha", token)
            .header("Accept", "application/octet-stream")
            .build()
        return exchange(request) { response ->
            when (response.code) {
                HTTP_OK -> {
                    val source = response.body?.source()
                        ?: throw IOException("Missing attachment body")
                    // 41,943,041 is 40 MiB plus one, so a body larger than 40 MiB is rejected
                    // before it is fully read.
                    if (source.request(41_943_041L))
                        throw IOException("Attachment too large")
                    source.readByteArray()
                }
                // 404 means the server has no such blob and yields null, while any other status
                // throws ApiFailure.
                HTTP_NOT_FOUND -> null
                else -> throw HttpResult(response.code, response.body?.string().orEmpty())
                    .failure()
            }
        }
    }

    suspend fun tryOnStatus(accessToken: String?, jobId: String): JobStatus {
        // jobId must match the identifier pattern before it goes into the path, and the returned
        // job must carry the same id, or a SerializationException is thrown.
        require(tryOnIdentifier.matches(jobId))
        val response = execute(request("renders/$jobId", accessToken).build())
        if (response.status != HTTP_OK) throw response.failure()
        val job = apiJson.decodeFromString<RenderEnvelope>(response.body).job
        if (job.id != jobId) {
            throw kotlinx.serialization.SerializationException("Wrong render returned")
        }
        return job.status
    }

    suspend fun joinStudio(accessToken: String?, invitation: String): StudioMembership {
        // Only the member field of the JoinedStudio answer is returned.
        require(isStudioJoinToken(invitation))
        val response = post("studio/join", mapOf("token" to invitation), accessToken)
        if (response.status != HTTP_OK) throw response.failure()
        return response.decode<JoinedStudio>(HTTP_OK).member
    }

    // Returns null when the account is not a studio member.
    suspend fun studioMembership(accessToken: String?): StudioMembership? {
        val response = execute(request("studio/member", accessToken).build())
        // Only a 403 whose parsed error is "not_member" means "not a member"; any other 403, or a
        // 403 with an unparseable body, falls through and throws.
        if (
            response.status == HTTP_FORBIDDEN &&
            response.failure().details?.error == "not_member"
        ) return null
        if (response.status != HTTP_OK) throw response.failure()
        // Decoding as a nullable type lets a JSON null body also yield null.
        return response.decode<StudioMembership?>(HTTP_OK)
    }

    suspend fun studioMemberBook(accessToken: String?): StudioMemberBook {
        val response = execute(request("studio/member/book", accessToken).build())
        if (response.status != HTTP_OK) throw response.failure()
        return memberBook(response.body)
    }

    suspend fun advanceStudioOrder(
        accessToken: String?,
        orderId: String,
        status: StudioMemberOrderStatus,
        day: LocalDate,
    ) {
        require(uuid.matches(orderId.lowercase()))
        // orderId is lowercased both for the check and for the value sent, so "ABCD…" and "abcd…"
        // reach the server identically. day is sent as yyyy-MM-dd via LocalDate.toString. A
        // non-200 status throws ApiFailure from decode, and a 200 without "applied": true throws a
        // plain IOException.
        val response = post(
            path = "studio/member/actions",
            fields = mapOf(
                "action" to "advance_status",
                "orderId" to orderId.lowercase(),
                "fromStatus" to status.wireName,
                "day" to day.toString(),
            ),
            accessToken = accessToken,
        )
        // Only an answer with "applied" set to true is a success.
        if (response.decode<JsonObject>(HTTP_OK)["applied"] != JsonPrimitive(true)) throw IOException()
    }

    suspend fun wallet(token: String): WalletEnvelope {
        val response = execute(request("wallet", token).build())
        if (response.status != HTTP_OK) throw response.failure()
        // Example: rendersLeft 3 with available 2 is rejected, as is renderCost 0, or hasAllowance
        // true with allowance null.
        val envelope = apiJson.decodeFromString<WalletEnvelope>(response.body)
        val wallet = envelope.wallet
        // Reject inconsistent wallet counters.
        if (
            wallet.rendersLeft < 0 ||
            wallet.available < wallet.rendersLeft ||
            wallet.renderCost < 1 ||
            wallet.reserved < 0 ||
            wallet.spent < 0 ||
            (wallet.hasAllowance && wallet.allowance == null)
        ) throw kotlinx.serialization.SerializationException("Invalid wallet")
        return envelope
    }

    /**
     * Fetches a public reference resource without an authorization header, sending
     * If-None-Match when a cached ETag is known.
     */
    internal suspend fun publicReference(
        name: String,
        etag: String?,
        maxBytes: Int,
    ): PublicReferenceResponse {
        // name is 1 to 80 characters of lowercase letters, digits, "_" or "-", starting with a
        // letter or digit; maxBytes must be positive.
        require(referenceName.matches(name) && maxBytes > 0)
        val request = request("public/reference/$name", accessToken = null).apply {
            etag?.let { header("If-None-Match", it) }
        }.build()
        // Status handling and the size limit are delegated to readPublicReference, which runs
        // inside exchange so the response is closed afterwards.
        return exchange(request) { response -> response.readPublicReference(maxBytes) }
    }

    private fun request(path: String, accessToken: String?): Request.Builder {
        // A path that cannot be resolved against the base URL makes checkNotNull throw
        // IllegalStateException; the Bearer header is added only when a token is given.
        val url = checkNotNull(baseUrl.resolve(path))
        return Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .apply { accessToken?.let { header("Authorization", "Bearer $it") } }
    }

    private suspend fun post(
        path: String,
        fields: Map<String, String>,
        accessToken: String? = null
    ): HttpResult {
        // Every field value is encoded as a JSON string.
        val body = apiJson.encodeToString(MapSerializer(String.serializer(), String.serializer()), fields)
            .toRequestBody(jsonType)
        return execute(request(path, accessToken).post(body).build())
    }

    /**
     * Never checks the status itself; a missing body becomes an empty string and callers decide
     * what the status means.
     */
    private suspend fun execute(request: Request): HttpResult =
        exchange(request) { response -> HttpResult(response.code, response.body?.string().orEmpty()) }

    private suspend fun <T> exchange(
        request: Request,
        httpClient: OkHttpClient = client,
        read: (Response) -> T,
    ): T {
        // Cancelling the coroutine cancels the OkHttp call. read runs on OkHttp's callback thread
        // inside use, so the response is always closed. An exception from read resumes the
        // coroutine with that exception, and the early return stops a second resume.
        return suspendCancellableCoroutine { continuation ->
            val call = httpClient.newCall(request)
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    continuation.resumeWithException(e)
                }

                override fun onResponse(call: Call, response: Response) {
                    val result = try {
                        response.use(read)
                    } catch (e: Exception) {
                        continuation.resumeWithException(e)
                        return
                    }
                    continuation.resume(result)
                }
            })
        }
    }

    private class HttpResult(val status: Int, val body: String) {
        /**
         * A wrong status throws failure() before any decoding, so callers may rely on decode alone
         * for the status check.
         */
        inline fun <reified T> decode(expectedStatus: Int): T {
            if (status != expectedStatus) throw failure()
            return apiJson.decodeFromString(body)
        }

        /**
         * details is null whenever the body is not a valid ErrorResponse, such as an empty body or
         * an HTML error page.
         */
        fun failure(): ApiFailure = ApiFailure(
            status,
            try {
                apiJson.decodeFromString<ErrorResponse>(body)
            } catch (e: SerializationException) {
                null
            }
        )
    }

    private fun AuthSessionResponse.validated(
        expectedProvider: String? = null
    ): AuthSessionResponse {
        // Both tokens must match the token pattern, expiresIn must lie in 1..86,400 inclusive, and
        // the account id must be a UUID; any miss throws SerializationException.
        if (
            !token.matches(accessToken) ||
            !token.matches(refreshToken) ||
            expiresIn !in 1..86_400 ||
            !uuid.matches(account.id) ||
            (expectedProvider != null && provider != expectedProvider)
        ) {
            throw kotlinx.serialization.SerializationException("Некорректный ответ о сессии")
        }
        return this
    }

    private companion object {
        const val HTTP_OK = 200
        const val HTTP_CREATED = 201
        const val HTTP_ACCEPTED = 202
        const val HTTP_NO_CONTENT = 204
        const val HTTP_FORBIDDEN = 403
        const val HTTP_NOT_FOUND = 404

        val jsonType: MediaType = "application/json".toMediaType()
        /**
         * Regex.matches needs the whole string to match, so a 31-character or 513-character value
         * fails.
         */
        val token = Regex("[A-Za-z0-9_-]{32,512}")
        /**
         * Matches 8-4-4-4-12 groups of hexadecimal digits in either case, such as
         * "123e4567-e89b-12d3-a456-426614174000".
         */
        val uuid = Regex("[a-fA-F0-9]{8}(?:-[a-fA-F0-9]{4}){3}-[a-fA-F0-9]{12}")
        val referenceName = Regex("[a-z0-9][a-z0-9_-]{0,79}")
        /**
         * Any other status string in the email start answer is rejected.
         */
        val emailCodeStatuses = setOf("code_sent", "code_already_sent")
    }
}
