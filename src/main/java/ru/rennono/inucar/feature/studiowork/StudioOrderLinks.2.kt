/*
 * Builds a shareable order summary and talks to the link service over OkHttp. studioOrderSnapshot
 * reads an order and its book into a StudioOrderLinkSnapshot, with feature flags deciding whether
 * money and document states are included. studioLinkCall sends one authorized request through
 * studioLinkResponse, which turns the asynchronous OkHttp callback into a suspending result. It
 * retries once only after a 401. isStudioOrderLink checks whether a string has the exact shape of
 * an order link.
 */
package ru.rennono.inucar.feature.studiowork

import java.io.IOException
import java.net.URI
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

internal fun studioOrderSnapshot(
    order: StudioOrder,
    book: StudioBook,
    number: String,
    documentsEnabled: Boolean = true,
    financeEnabled: Boolean = false
): StudioOrderLinkSnapshot {
    val company = book.company
    val car = book.car(order.carID)
    // A null sum here makes money null below, so the snapshot carries no payment figures when
    // finance is off.
    val payments = if (financeEnabled) {
        studioOrderOperationSum(book, order.id, StudioOperationKind.income)
    } else {
        null
    }
    // Work lines are clamped as they are copied: a quantity of 0 becomes 1 and a price of -50
    // becomes 0.
    return StudioOrderLinkSnapshot(
        studio = StudioOrderLinkSnapshot.Studio(
            name = company.name.trim(),
            phone = company.phone.trim(),
            address = company.address.trim()
        ),
        order = StudioOrderLinkSnapshot.Order(
            number = number,
            status = order.status,
            acceptedOn = order.acceptedOn?.let { studioDay(it).toString() },
            dueOn = order.dueOn?.let { studioDay(it).toString() }
        ),
        car = car?.takeIf { it.summary.isNotEmpty() }?.let {
            // A car whose summary is empty is left out entirely, and a missing plate becomes an
            // empty string.
            StudioOrderLinkSnapshot.Car(
                title = it.title,
                plate = it.plate?.trim().orEmpty()
            )
        },
        works = order.lines.map { line ->
            StudioOrderLinkSnapshot.Work(
                name = line.name,
                quantity = line.quantity.coerceAtLeast(1),
                priceRubles = line.priceRubles.coerceAtLeast(0)
            )
        },
        money = payments?.let { paid ->
            StudioOrderLinkSnapshot.Money(
                totalRubles = order.totalRubles,
                paidRubles = paid,
                remainingRubles = order.totalRubles - paid
            )
        },
        documents = if (documentsEnabled) {
            StudioOrderLinkSnapshot.Documents(
                naryad = book.signatureState(order).snapshotCode(),
                inspection = book.inspection(order.id)?.let { document ->
                    inspectionSignatureState(book, document).snapshotCode()
                }
            )
        } else {
            // With documents disabled the object still exists, holding only the constructor's
            // defaults.
            StudioOrderLinkSnapshot.Documents()
        }
    )
}

/**
 * Both one-sided signature states collapse into the single code "partial".
 */
private fun StudioSignatureState.snapshotCode(): String = when (this) {
    StudioSignatureState.Unsigned -> "unsigned"
    StudioSignatureState.Signed -> "signed"
    StudioSignatureState.Outdated -> "outdated"
    StudioSignatureState.MissingClient, StudioSignatureState.MissingStudio -> "partial"
}

internal suspend fun studioLinkCall(
    accessToken: suspend () -> String?,
    client: OkHttpClient,
    method: String,
    url: HttpUrl,
    body: RequestBody? = null,
    headers: Map<String, String> = emptyMap(),
    refreshAfter401: suspend (String?) -> String? = { null }
): String {
    // A missing or blank token fails as 401 before any request, and refreshAfter401 is not
    // consulted.
    val firstToken = accessToken()?.takeIf { it.isNotBlank() }
        ?: throw StudioLinkFailure(401)

    // Caller headers are applied after Accept, so they can replace it. Authorization is set last,
    // so a caller's header never overrides the bearer token.
    fun request(token: String): Request = Request.Builder()
        .url(url)
        .method(method, body)
        .header("Accept", "application/json")
        .also { builder -> headers.forEach { (name, value) -> builder.header(name, value) } }
        .header("Authorization", "Bearer $token")
        .build()

    val first = request(firstToken)
    return try {
        studioLinkResponse(client, first)
    } catch (failure: StudioLinkFailure) {
        // A rejected token is retried once, and only with a different, non-blank one.
        if (failure.status != 401) throw failure
        // If the refresher returns null, blank or the same token, the original failure is rethrown
        // unchanged.
        val refreshed = refreshAfter401(firstToken)?.takeIf { it.isNotBlank() && it != firstToken }
            ?: throw failure
        // A failure on this second attempt propagates as is; there is no further retry.
        studioLinkResponse(client, request(refreshed))
    }
}

private suspend fun studioLinkResponse(client: OkHttpClient, request: Request): String =
    suspendCancellableCoroutine { continuation ->
        val call = client.newCall(request)
        // Cancelling the coroutine cancels the HTTP call.
        continuation.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Network errors surface as IOException rather than StudioLinkFailure, so
                // studioLinkCall does not retry them.
                continuation.resumeWithException(e)
            }

            override fun onResponse(call: Call, response: Response) {
                continuation.resumeWith(
                    runCatching {
                        // use closes the response whether the body is returned or a failure is
                        // thrown.
                        response.use {
                            val text = it.body?.string().orEmpty()
                            if (!it.isSuccessful) {
                                // An error body that does not decode leaves the failure with a
                                // null message.
                                val message = runCatching {
                                    studioJson.decodeFromString<StudioApiRefusal>(text).error
                                }.getOrNull()
                                throw StudioLinkFailure(it.code, message)
                            }
                            text
                        }
                    }
                )
            }
        })
    }

internal fun isStudioOrderLink(value: String): Boolean {
    // Strings that URI cannot parse are simply not links.
    val uri = runCatching { URI(value) }.getOrNull() ?: return false
    // An explicit port 443 counts as default. The raw path must be /z/ plus exactly 22 URL-safe
    // characters, so "/z/abc" fails, and so does anything with a query, fragment or user info.
    return uri.scheme == "https" &&
        uri.host == "orders.service.example" &&
        (uri.port == -1 || uri.port == 443) &&
        uri.userInfo == null &&
        uri.rawQuery == null &&
        uri.rawFragment == null &&
        "/z/[A-Za-z0-9_-]{22}".toRegex().matches(uri.rawPath)
}
