/*
 * Talks to the try-on server over OkHttp. Owner-scoped methods first confirm the owner's session
 * through a mutex-guarded account lookup, then send a bearer-token request, and on a 401 refresh
 * the session once under the same mutex before retrying. The session is cached in lastSession by
 * token string, so repeated checks with an unchanged token skip the account request. All requests
 * go through execute and executeResponse, which turn OkHttp's callbacks into coroutine suspension,
 * cancel the call when the coroutine is cancelled, and cap each body with boundedBody. Catalog
 * methods send no token and handle ETag revalidation themselves.
 */
package ru.rennono.inucar.feature.tryon

import java.io.File
import java.io.IOException
import java.util.Base64
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/** Upper limit for a source, in bytes (8 MiB). */
const val MaxSourceBytes = 8 * 1024 * 1024

/** Default two-argument suspending hook that yields nothing. */
internal val noResultHook: suspend (String, String) -> Any? = { _, _ -> null }

/**
 * Byte cap for garage page responses, the same 1 MiB that other JSON calls pass as a literal.
 */
private const val MaxJsonBodyBytes = 1024 * 1024
/**
 * Sent as the limit query parameter, and the returned page is checked against it.
 */
private const val MaxGarageItemsPerPage = 20

/**
 * Client of the try-on server: account, wallet, recognition, catalogs, renders, shares and the
 * garage. Every authorized call identifies the owner first and refreshes a rejected token once.
 */
class TryOnApi(
    private val accessToken: suspend () -> String?,
    private val client: OkHttpClient = defaultClient,
    private val base: HttpUrl =
        "https://tryon.example/api/ios/v1/".toHttpUrl(),
    private val refreshAfterUnauthorized: suspend (expectedOwner: String, rejectedToken: String) -> String? =
        { _, _ -> throw TryOnSignInRequired() },
) {
    // Only the error field is read; execute passes it to TryOnHttpError as the code, and a missing
    // or undecodable body gives null.
    @Serializable private data class ErrorBody(val error: String? = null)

    // With expectedOwner given, a 401 is refreshed once and an account other than expectedOwner
    // raises TryOnSignInRequired; without it, any HTTP error propagates.
    suspend fun accountId(expectedOwner: String? = null): String =
        session(expectedOwner).owner

    // Each read and write of this field happens while accountMutex is held, because it is reached
    // only through session or through refreshSession, and every caller of refreshSession holds the
    // lock.
    private var lastSession: Session? = null

    // Serializes token reads, account lookups and refreshes. kotlinx Mutex is not reentrant, so
    // code already inside withLock calls refreshSession directly and never session or checkOwner.
    private val accountMutex = Mutex()

    // A rejected token is only refreshed when the caller names the owner it expects.
    private suspend fun session(expectedOwner: String? = null): Session = accountMutex.withLock {
        // Throws TryOnSignInRequired when the provider gives null or a blank token.
        val token = currentToken()
        var session = try {
            identify(token)
        } catch (error: TryOnHttpError) {
            // Without an expected owner there is no owner to refresh for, so a 401 propagates like
            // any other status.
            if (error.status != 401 || expectedOwner == null) throw error
            refreshSession(expectedOwner, token)
        }
        // Catches a token that now belongs to another account: expecting "a" while the server
        // reports "b" ends in TryOnSignInRequired, even after a successful refresh.
        if (expectedOwner != null && session.owner != expectedOwner) {
            throw TryOnSignInRequired()
        }
        session
    }

    // Tries initialUrl first and, when it fails with an expired-link status, falls back to the URL
    // that a fresh job lookup reports for kind. Returns null when the job has no URL for that
    // kind. The owner is checked before the first download and again after the bytes arrive, so
    // bytes are not returned if the session changed to another account during the transfer.
    suspend fun media(
        owner: String,
        jobId: String,
        kind: ResultMedia,
        initialUrl: String?,
    ): ByteArray? {
        checkOwner(owner)
        if (initialUrl != null) {
            try {
                val bytes = download(initialUrl)
                checkOwner(owner)
                return bytes
            } catch (caught: TryOnHttpError) {
                // An expired link falls through to a fresh lookup of the job.
                if (caught.status !in expiredLinkStatuses) throw caught
            }
        }
        // job validates the id, checks the owner again and refreshes on 401 by itself.
        val current = job(owner, jobId)
        val url = kind.url(current) ?: return null
        val bytes = try {
            download(url)
        } catch (caught: TryOnHttpError) {
            // Only thumbnails get a second try, using the job's downloadUrl when it exists,
            // differs from the failed URL, and the failure was an expired-link status. For
            // example, a 410 on the thumbnail with a distinct downloadUrl downloads that instead,
            // while a 500, or any other kind, rethrows.
            val backup = current.downloadUrl
            if (kind != ResultMedia.Thumbnail || backup == null || backup == url ||
                caught.status !in expiredLinkStatuses
            ) {
                throw caught
            }
            download(backup)
        }
        checkOwner(owner)
        return bytes
    }

    // Media links are fetched without a bearer token, and the body is capped at 24 MiB.
    private suspend fun download(value: String): ByteArray {
        val url = value.toHttpUrlOrNull()
        // Throws IllegalArgumentException for an unparsable URL, a non-HTTPS URL, or one that
        // carries a user name or password.
        require(url != null && url.isHttps && url.username.isEmpty() && url.password.isEmpty())
        val request = Request.Builder()
            .url(url)
            .header("Accept", "image/*")
            .build()
        return execute(request, limit = 24 * 1024 * 1024)
    }

    // Pairs an account id with the exact token string that identified it.
    private class Session(val owner: String, val token: String)

    // Runs through session with an expected owner, so it may refresh a rejected token and throws
    // TryOnSignInRequired on an owner mismatch.
    private suspend fun checkOwner(owner: String): Session = session(owner)

    private suspend fun currentToken(): String =
        accessToken()?.takeIf { it.isNotBlank() } ?: run {
            // Forgets the cached session, so any token supplied later is identified by the server
            // instead of being matched from the cache.
            lastSession = null
            throw TryOnSignInRequired()
        }

    private suspend fun identify(token: String): Session {
        // A cache hit on the same token string returns the stored session without a network call.
        lastSession?.takeIf { it.token == token }?.let { return it }
        val request = Request.Builder()
            .url(endpoint("account"))
            .header("Accept", "application/json")
            .header("Authorization", "Bearer $token")
            .build()
        // A failure status, including 401, comes out of execute as TryOnHttpError, and session
        // uses that to decide on a refresh.
        val account = tryOnJson.decodeFromString<AccountEnvelope>(
            execute(request, limit = 1024 * 1024).decodeToString(),
        ).account
        return Session(account.id, token).also { lastSession = it }
    }

    // Callers must hold accountMutex. When the provider already hands out a token different from
    // the rejected one, for example because a concurrent caller just refreshed, that token is
    // identified instead of calling refreshAfterUnauthorized again.
    private suspend fun refreshSession(owner: String, rejectedToken: String): Session {
        val current = currentToken()
        val next = if (current == rejectedToken) {
            refreshAfterUnauthorized(owner, rejectedToken)
        } else {
            current
        }
        val refreshed = next
        // A null, blank or unchanged token counts as a failed refresh, so sign-in is required
        // instead of retrying with the rejected token.
        if (refreshed.isNullOrBlank() || refreshed == rejectedToken) {
            throw TryOnSignInRequired()
        }
        // The new token must still identify the same owner; otherwise TryOnSignInRequired is
        // thrown.
        return identify(refreshed).takeIf { it.owner == owner } ?: throw TryOnSignInRequired()
    }

    /** Возвращает кошелёк примерок владельца; при ответе 401 обновляет сессию и повторяет запрос. */
    suspend fun wallet(owner: String): TryOnWallet {
        // The wallet endpoint resolves under base, for example base path plus "wallet".
        val url = endpoint("wallet")
        // var because a 401 on the first load replaces it with the refreshed session used for the
        // second load.
        var session = checkOwner(owner)
        suspend fun load(activeSession: Session): String = execute(
            Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .header("Authorization", "Bearer ${activeSession.token}")
                .build(),
            // Ответ ограничен 1 МиБ
            1048576
        ).decodeToString()

        val rawResponse = try {
            load(session)
        } catch (error: TryOnHttpError) {
            if (error.status != 401) throw error

            // Captured before the refresh so refreshSession can tell whether the provider has
            // already replaced this token.
            val rejectedToken = session.token
            accountMutex.withLock {
                session = refreshSession(owner, rejectedToken)
            }

            // A second 401 here propagates as TryOnHttpError; there is only one refresh.
            load(session)
        }
        return tryOnJson.decodeFromString<WalletEnvelope>(rawResponse).resolved()
    }

    suspend fun recognizeVehicle(
        owner: String,
        source: TryOnVehicleSource,
        jpeg: ByteArray,
    ): TryOnVehicleReport {
        // A photo that fails validRecognitionJpeg raises IllegalArgumentException before any
        // network call.
        require(validRecognitionJpeg(jpeg))
        val json = tryOnJson
        // Standard Base64 grows the JPEG by about a third; for example, 3 MiB of image becomes a 4
        // MiB JSON string.
        val request = TryOnRecognitionRequest(source, true, Base64.getEncoder().encodeToString(jpeg))
        // Built once from an in-memory string, so the same body object is sent again on the retry.
        val body = json.encodeToString(request).toRequestBody(jsonType)
        val url = endpoint("vehicle-recognition")
        fun build(token: String): Request = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .header("Authorization", "Bearer $token")
            .post(body)
            .build()
        val first = checkOwner(owner)
        val bytes = try {
            execute(build(first.token), 1_048_576)
        } catch (error: TryOnHttpError) {
            if (error.status != 401) throw error
            // The token was rejected: refresh the session once under the account lock and retry.
            val refreshed = accountMutex.withLock { refreshSession(owner, rejectedToken = first.token) }
            return json.decodeFromString(
                TryOnRecognitionEnvelope.serializer(),
                execute(build(refreshed.token), 1_048_576)
                    .decodeToString()
            ).report.also {
                // The report must name the same source that was sent; a mismatch raises
                // IOException on the retry path as well.
                if (it.source != source) throw IOException("Recognition source did not match the photo")
            }
        }
        return json.decodeFromString(
            TryOnRecognitionEnvelope.serializer(),
            bytes.decodeToString()
        ).report.also {
            if (it.source != source) throw IOException("Recognition source did not match the photo")
        }
    }

    suspend fun filmCatalog(etag: String?): FilmCatalogResponse {
        // A leading slash makes resolve replace base's whole path, so this reaches
        // /api/public/v1/catalog/films on the same host; no token is sent.
        val url = checkNotNull(
            base.resolve("/api/public/v1/catalog/films")
        )
        val request = Request.Builder().url(url).header("Accept", "application/json")
            .header("Accept-Encoding", "identity")
        if (etag != null) request.header("If-None-Match", etag)
        // executeResponse is used instead of execute because 304 is not a success status and would
        // otherwise become TryOnHttpError.
        return executeResponse(request.build()) { response ->
            if (response.code == 304) return@executeResponse FilmCatalogResponse.NotModified
            if (response.code != 200) throw TryOnHttpError(response.code, null)
            val bytes = boundedBody(response, 8_388_608)
            // A 200 without ETag or without the SHA-256 header fails checkNotNull with
            // IllegalStateException.
            FilmCatalogResponse.Data(
                bytes,
                checkNotNull(response.header("ETag")),
                checkNotNull(response.header("X-Incar-Catalog-SHA256")),
            )
        }
    }

    /**
     * Fetches a reference catalog, revalidating against [etag] when one is given.
     */
    internal suspend fun referenceCatalog(name: String, etag: String?): TryOnReferenceResponse {
        // Only names in tryOnReferenceNames get into the path; anything else raises
        // IllegalArgumentException.
        require(name in tryOnReferenceNames)
        // The path is relative, so unlike filmCatalog it stays under base's own path.
        val request = Request.Builder()
            .url(endpoint("public/reference/$name"))
            .header("Accept", "application/json")
            .apply { if (etag != null) header("If-None-Match", etag) }
            .build()
        return executeResponse(request) { response ->
            when (response.code) {
                200 -> {
                    // Capped at 4 MiB (4,194,304 bytes).
                    val body = boundedBody(response, 4194304)
                    TryOnReferenceResponse.Data(
                        body = body,
                        etag = checkNotNull(response.header("ETag")),
                        hash = checkNotNull(response.header("X-Incar-Reference-SHA256")),
                    )
                }
                304 -> TryOnReferenceResponse.NotModified
                else -> throw TryOnHttpError(response.code, null)
            }
        }
    }

    suspend fun submit(operation: PendingTryOn, source: File): RenderJob {
        // Only a fresh, unpaused operation without a jobId may be submitted.
        require(operation.jobId == null && !operation.paused)
        // The source must be 1 to 8,388,607 bytes: 8,388,608 equals MaxSourceBytes and is
        // excluded, and an empty or missing file gives length 0 and is rejected.
        require(source.length() in (1L until 8388608L))
        // A studio render needs a studio allowance: a null studioRendersLeft means none. The
        // wallet call checks the owner and may refresh the token before the render request does.
        if (operation.studioCarId != null && wallet(operation.accountId).studioRendersLeft == null) {
            throw TryOnStudioUnavailable()
        }
        val look = tryOnJson.encodeToString(TryOnLook.serializer(), operation.look)
        // The file-backed part reads the file each time it is written, so the same multipart body
        // can be sent on the retry.
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("sourceImage", "source.jpg", source.asRequestBody(jpegType))
            .addFormDataPart("look", null, look.toRequestBody(jsonType))
            .build()

        fun renderRequest(token: String) = Request.Builder()
            .url(endpoint("renders"))
            .header("Accept", "application/json")
            .header("Authorization", "Bearer $token")
            .header("Idempotency-Key", operation.key)
            .apply {
                if (operation.studioCarId != null) {
                    header("X-InUCar-Studio", "1")
                }
            }
            .post(body)
            .build()

        val original = checkOwner(operation.accountId)
        try {
            val bytes = execute(renderRequest(original.token), 1048576)
            return tryOnJson.decodeFromString(RenderEnvelope.serializer(), bytes.decodeToString()).job
        } catch (error: TryOnHttpError) {
            when {
                // These client-side statuses become TryOnSubmissionRejected wrapping the HTTP
                // error; only 401 falls through to the refresh below.
                error.status in listOf(400, 402, 413, 415, 422) -> throw TryOnSubmissionRejected(error)
                error.status != 401 -> throw error
            }
        }
        // The session was rejected: refresh it under the account lock and retry once.
        val replacement = accountMutex.withLock {
            refreshSession(operation.accountId, original.token)
        }
        // The retry maps the same statuses, and a second 401 propagates as TryOnHttpError.
        return try {
            val bytes = execute(renderRequest(replacement.token), 1048576)
            tryOnJson.decodeFromString(RenderEnvelope.serializer(), bytes.decodeToString()).job
        } catch (error: TryOnHttpError) {
            when {
                error.status in listOf(400, 402, 413, 415, 422) -> throw TryOnSubmissionRejected(error)
                else -> throw error
            }
        }
    }

    // Checks the identifier, gets the owner's session, fetches and decodes the render envelope,
    // and on a 401 response refreshes the session under the account lock and retries once.
    suspend fun job(owner: String, id: String): RenderJob {
        // The id is placed in the URL path, so anything not matching tryOnIdentifier raises
        // IllegalArgumentException.
        require(tryOnIdentifier.matches(id))
        val url = endpoint("renders/$id")
        val session = checkOwner(owner)
        try {
            val request = Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .header("Authorization", "Bearer ${session.token}")
                .build()
            // check ensures the server returned the job that was asked for; a different id raises
            // IllegalStateException.
            return tryOnJson.decodeFromString<RenderEnvelope>(execute(request, 1048576).decodeToString()).job
                .also { check(it.id == id) }
        } catch (error: TryOnHttpError) {
            if (error.status != 401) throw error
        }
        val fresh = accountMutex.withLock { refreshSession(owner, session.token) }
        val retry = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .header("Authorization", "Bearer ${fresh.token}")
            .build()
        return tryOnJson.decodeFromString<RenderEnvelope>(execute(retry, 1048576).decodeToString()).job
            .also { check(it.id == id) }
    }

    /** Looks up the render job stored under [key]; returns null when the server knows no such render. */
    suspend fun jobByKey(owner: String, key: String): RenderJob? {
        // The key travels as the Idempotency-Key header and must match tryOnIdentifier.
        require(tryOnIdentifier.matches(key))

        return try {
            val url = endpoint("renders/by-key")
            val envelope = authenticated(owner) { token ->
                val request = Request.Builder().url(url)
                    .header("Accept", "application/json")
                    .header("Authorization", "Bearer $token")
                    .header("Idempotency-Key", key).build()
                tryOnJson.decodeFromString(
                    RenderEnvelope.serializer(),
                    execute(request, limit = 1_048_576).decodeToString(),
                )
            }
            envelope.job
        } catch (error: TryOnHttpError) {
            // Only a 404 with code render_not_found maps to null, and that happens after
            // authenticated's 401 retry. Other 404s propagate.
            if (error.status == 404 && error.code == "render_not_found") null else throw error
        }
    }

    /**
     * Runs [operation] with the owner's token; after a 401 the session is refreshed under
     * [accountMutex] and the operation is retried once with the new token.
     */
    private suspend inline fun <T> authenticated(
        owner: String,
        operation: (String) -> T,
    ): T {
        // inline lets operation call suspending functions such as execute even though its type is
        // a plain function type.
        val session = checkOwner(owner)
        return try {
            operation(session.token)
        } catch (error: TryOnHttpError) {
            // Only the first 401 triggers a refresh; a failure of the retried operation
            // propagates.
            if (error.status != 401) throw error
            val refreshed = accountMutex.withLock { refreshSession(owner, session.token) }
            operation(refreshed.token)
        }
    }

    suspend fun activeJobs(owner: String): List<RenderJob> {
        val url = endpoint("renders")
        val session = checkOwner(owner)
        val payload = try {
            val request = Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .header("Authorization", "Bearer ${session.token}")
                .build()
            execute(request, 1_048_576)
        } catch (failure: TryOnHttpError) {
            // A rejected token is refreshed once under the account lock, then the request is retried.
            if (failure.status != 401) throw failure
            val refreshed = accountMutex.withLock { refreshSession(owner, session.token) }
            val request = Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .header("Authorization", "Bearer ${refreshed.token}")
                .build()
            execute(request, 1_048_576)
        }
        // Keeps only Queued and Running items and drops later duplicates by id, keeping server
        // order. For example, [A running, B done, A running] gives [A].
        return tryOnJson.decodeFromString(
            RenderListEnvelope.serializer(),
            payload.decodeToString(),
        ).items
            .asSequence()
            .filter { it.status == JobStatus.Queued || it.status == JobStatus.Running }
            .distinctBy { it.id }
            .toList()
    }

    suspend fun share(
        owner: String,
        jobId: String,
        key: String,
        create: Boolean,
    ): TryOnShareResponse {
        // Both values end up in the path or a header, so each must match tryOnIdentifier.
        require(tryOnIdentifier.matches(jobId) && tryOnIdentifier.matches(key))
        val url = endpoint("renders/$jobId/share-link")
        val first = checkOwner(owner)
        val response = try {
            // With create the request becomes a POST with an empty body; otherwise it is a GET,
            // and both attempts carry the same key.
            val request = Request.Builder().url(url).header("Accept", "application/json")
                .header("Authorization", "Bearer ${first.token}")
                .header("Idempotency-Key", key)
                .apply { if (create) post("".toRequestBody()) }
                .build()
            tryOnJson.decodeFromString(
                TryOnShareResponse.serializer(),
                execute(request, 1024 * 1024).decodeToString(),
            )
        } catch (rejected: TryOnHttpError) {
            if (rejected.status != 401) throw rejected
            // The token was rejected: refresh it under the account lock, then retry once.
            val refreshed = accountMutex.withLock { refreshSession(owner, first.token) }
            val retry = Request.Builder().url(url).header("Accept", "application/json")
                .header("Authorization", "Bearer ${refreshed.token}")
                .header("Idempotency-Key", key)
                .apply { if (create) post("".toRequestBody()) }
                .build()
            tryOnJson.decodeFromString(
                TryOnShareResponse.serializer(),
                execute(retry, 1024 * 1024).decodeToString(),
            )
        }
        // A response with neither a job nor a link, or with a link that fails valid(base), raises
        // IllegalStateException.
        check(response.job != null || response.availableLink != null)
        val availableLink = response.availableLink
        check(availableLink == null || availableLink.valid(base))
        return response
    }

    // Applies the same base-relative check that share applies to server responses.
    fun isValidShareLink(link: TryOnShareLink): Boolean = link.valid(base)

    // Loads one page of garage items. When the server rejects the token with 401, the session
    // is refreshed under the account lock and the request is sent once more. The page is
    // checked before it is returned.
    internal suspend fun garage(
        owner: String,
        cursor: String?,
    ): TryOnGaragePage {
        // addQueryParameter encodes the cursor, and no cursor means the first page.
        val url = endpoint("garage").newBuilder()
            .addQueryParameter("limit", MaxGarageItemsPerPage.toString())
            .apply {
                if (cursor != null) addQueryParameter("cursor", cursor)
            }
            .build()
        val session = checkOwner(owner)
        val value = try {
            tryOnJson.decodeFromString<TryOnGaragePage>(
                execute(
                    Request.Builder()
                        .url(url)
                        .header("Accept", "application/json")
                        .header("Authorization", "Bearer ${session.token}")
                        .build(),
                    MaxJsonBodyBytes,
                ).decodeToString(),
            )
        } catch (error: TryOnHttpError) {
            if (error.status != 401) throw error
            val refreshed = accountMutex.withLock { refreshSession(owner, session.token) }
            tryOnJson.decodeFromString<TryOnGaragePage>(
                execute(
                    Request.Builder()
                        .url(url)
                        .header("Accept", "application/json")
                        .header("Authorization", "Bearer ${refreshed.token}")
                        .build(),
                    MaxJsonBodyBytes,
                ).decodeToString(),
            )
        }
        // A page longer than 20 items or with a repeated id raises IllegalStateException.
        check(value.items.size <= MaxGarageItemsPerPage && value.items.distinctBy { it.id }.size == value.items.size)
        // A next cursor equal to the one just sent would make a pager request the same page
        // forever, so it is rejected.
        check(value.nextCursor == null || value.nextCursor != cursor)
        return value
    }

    // Checks the id, runs the delete with the current session, and refreshes the session once under
    // the account mutex when the server rejects the token.
    suspend fun deleteGarageItem(owner: String, id: String) {
        require(tryOnIdentifier.matches(id))
        val session = checkOwner(owner)
        try {
            val request = Request.Builder()
                .url(endpoint("garage/$id"))
                .header("Authorization", "Bearer ${session.token}")
                .delete()
                .build()
            // The body of a successful delete is read but must be no larger than 1 KiB.
            execute(request, 1024)
            return
        } catch (error: TryOnHttpError) {
            // Удалить уже отсутствующий на сервере garage item считаем успешным idempotent результатом.
            if (error.status == 404 && error.code == "garage_item_not_found") return
            if (error.status != 401) throw error
        }
        val refreshed = accountMutex.withLock {
            refreshSession(owner, session.token)
        }
        val request = Request.Builder()
            .url(endpoint("garage/$id"))
            .header("Authorization", "Bearer ${refreshed.token}")
            .delete()
            .build()
        try {
            execute(request, 1024)
        } catch (error: TryOnHttpError) {
            // A not-found on the retry also counts as success; any other error propagates.
            if (!(error.status == 404 && error.code == "garage_item_not_found")) throw error
        }
    }

    // resolve returns null for a path it cannot parse, and checkNotNull turns that into
    // IllegalStateException. A relative path such as "wallet" is appended after base's last slash.
    private fun endpoint(path: String): HttpUrl = checkNotNull(base.resolve(path))

    // For a non-2xx response, reads at most 8 KiB of error body, takes its error field if it
    // decodes, and throws TryOnHttpError with the status and that code. Otherwise returns the body
    // capped at limit.
    private suspend fun execute(request: Request, limit: Int): ByteArray =
        executeResponse(request) { response ->
            if (!response.isSuccessful) {
                // Any failure to read or decode the error body, including one over 8 KiB, yields a
                // null code instead of replacing the HTTP error.
                val body = runCatching {
                    tryOnJson.decodeFromString<ErrorBody>(boundedBody(response, 8_192).decodeToString())
                }.getOrNull()
                throw TryOnHttpError(response.code, body?.error)
            }
            boundedBody(response, limit)
        }

    private suspend fun <T> executeResponse(
        request: Request,
        read: (Response) -> T,
    ): T = suspendCancellableCoroutine { continuation ->
        val call = client.newCall(request)
        // Cancelling the coroutine cancels the OkHttp call, which then reports onFailure. Resuming
        // a continuation that is already cancelled is ignored.
        continuation.invokeOnCancellation { call.cancel() }
        // invokeOnCancellation runs at once on an already cancelled continuation, so the call is
        // never enqueued in that case.
        if (!continuation.isActive) return@suspendCancellableCoroutine
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, error: IOException) {
                continuation.resumeWithException(error)
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response after read, whether read returns or throws.
                val result = runCatching { response.use(read) }
                // If the coroutine is cancelled before the value is delivered, the value is
                // dropped and the lambda runs. On a read failure the call is cancelled before the
                // exception resumes the coroutine.
                result.fold(
                    onSuccess = {
                        continuation.resume(it) { response.close() }
                    },
                    onFailure = {
                        call.cancel()
                        continuation.resumeWithException(it)
                    },
                )
            }
        })
    }

    // Reads at most limit bytes. request(limit + 1) returning true means at least one byte more
    // than allowed is present. For example, with limit 8192 a 8193-byte body throws, while an
    // 8192-byte body is read whole.
    private fun boundedBody(response: Response, limit: Int): ByteArray {
        val source = response.body?.source() ?: throw IOException("Missing response body")
        // Widening to Long keeps limit + 1 from overflowing when limit is Int.MAX_VALUE.
        if (source.request(limit.toLong() + 1)) throw IOException("Response exceeds size limit")
        return source.readByteArray()
    }

    private companion object {
        /**
         * Statuses that media treats as an expired link worth replacing with a fresh lookup.
         */
        val expiredLinkStatuses = setOf(401, 403, 404, 410)
        val jsonType = "application/json".toMediaType()
        val jpegType = "image/jpeg".toMediaType()
        /**
         * Each call is limited to 50 seconds in total. Redirects are not followed, so a 3xx is a
         * non-success response that execute turns into TryOnHttpError. Connection failures are not
         * retried silently.
         */
        val defaultClient = OkHttpClient.Builder()
            .callTimeout(50, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .retryOnConnectionFailure(false)
            .build()
    }
}
