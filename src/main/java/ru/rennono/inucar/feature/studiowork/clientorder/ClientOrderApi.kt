package ru.rennono.inucar.feature.studiowork.clientorder

import java.io.IOException
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException

import kotlinx.serialization.json.JsonObject

import okhttp3.HttpUrl

import ru.rennono.inucar.R
import ru.rennono.inucar.data.apiJson
import ru.rennono.inucar.feature.studiowork.settings.StudioHttp
import ru.rennono.inucar.feature.studiowork.settings.StudioHttpError
import ru.rennono.inucar.feature.studiowork.settings.obj
import ru.rennono.inucar.feature.studiowork.settings.string
import ru.rennono.inucar.feature.studiowork.team.studioInstant
import ru.rennono.inucar.feature.studiowork.team.studioUuid

/**
 * Client-facing order link: loads the public order card and its signing state.
 */
class ClientOrderApi(private val http: StudioHttp = StudioHttp()) {

    /**
     * Reloads the link and returns its signing block only while it is still
     * pending for [requestId]; null on any other outcome.
     */
    suspend fun pendingSigning(link: StudioLink.Order, requestId: String): ClientOrderSigning? {
        // Passing Loading as the previous state means a failed reload yields Failed or Gone, never
        // Ready, so this returns null on any error.
        val ready = load(link, ClientOrderLoad.Loading) as? ClientOrderLoad.Ready ?: return null
        return ready.reply.signing?.takeIf {
            it.requestId == requestId && it.status == ClientOrderSigning.Status.pending
        }
    }

    suspend fun load(link: StudioLink.Order, previous: ClientOrderLoad): ClientOrderLoad =
        try {
            // A token the link parser rejects fails here before any request is sent; the exception
            // is handled by the catch below like any other failure.
            require(StudioLinkParser.parse("inucar://z/${link.token}") != null)
            val headers = link.signToken?.let { mapOf("X-Sign-Token" to it) } ?: emptyMap()
            val result = http.json(
                path = "public/order-links/${link.token}",
                headers = headers,
            )
            // Sign state is read only when the link carries a sign token.
            ClientOrderLoad.Ready(decodeClientOrder(result, hasSignKey = link.signToken != null))
        } catch (e: CancellationException) {
            // Rethrown so a cancelled load propagates instead of being reported as Failed.
            throw e
        } catch (e: Exception) {
            // The order matters: 404 or 410 becomes Gone even when a Ready card was shown before.
            when {
                // 404 and 410 are both "gone".
                (e as? StudioHttpError)?.status in listOf(404, 410) -> ClientOrderLoad.Gone
                // Keep what is already shown instead of switching to an error.
                previous is ClientOrderLoad.Ready || previous == ClientOrderLoad.Gone -> previous
                else -> ClientOrderLoad.Failed
            }
        }
}

/**
 * Decodes the order snapshot and, when [hasSignKey] is set, the signing block;
 * an incomplete signing block is treated as absent.
 */
fun decodeClientOrder(result: JsonObject, hasSignKey: Boolean): ClientOrderReply {
    // A reply without "order" is an IOException, so the caller turns it into Failed or keeps its
    // previous state.
    val order = result.obj("order") ?: throw IOException()
    val snapshot = apiJson.decodeFromJsonElement(
        ClientOrderSnapshot.serializer(), order,
    )
    // Each return@let null drops the whole block when requestID, status or expiresAt is missing or
    // does not parse; only signedAt may be absent.
    val signing = if (!hasSignKey) null else result.obj("signing")?.let { s ->
        ClientOrderSigning(
            requestId = studioUuid(s.string("requestID")) ?: return@let null,
            status = ClientOrderSigning.Status.entries.find { it.name == s.string("status") }
                ?: return@let null,
            expiresAt = studioInstant(s.string("expiresAt")) ?: return@let null,
            signedAt = studioInstant(s.string("signedAt")),
        )
    }
    return ClientOrderReply(snapshot = snapshot, signing = signing)
}

fun clientOrderDay(raw: String?): String? = raw?.let {
    runCatching {
        // ISO yyyy-MM-dd becomes dd.MM.yyyy; anything else is returned unchanged.
        LocalDate.parse(it).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
    }.getOrDefault(it)
}

/**
 * Always shown in Moscow time, whatever the device zone.
 */
fun clientSignTime(value: Instant, withTime: Boolean): String =
    DateTimeFormatter.ofPattern(if (withTime) "dd.MM.yyyy HH:mm" else "dd.MM.yyyy")
        .withZone(ZoneId.of("Europe/Moscow"))
        .format(value)

/** String resource for a document's signature status, or null when unknown. */
fun clientDocumentStatus(raw: String?): Int? = when (raw) {
    "signed" -> R.string.swb_client_signed
    "partial" -> R.string.swb_client_partial
    "unsigned" -> R.string.swb_client_unsigned
    "outdated" -> R.string.swb_client_outdated
    else -> null
}

/**
 * The number put behind `tel:`: digits only, keeping a leading `+`.
 * Null when the phone has no digits.
 */
fun clientDialNumber(phone: String): String? {
    val digits = phone.filter { it in '0'..'9' }.ifEmpty { return null }
    // For example, " +7 (900) 12-34" gives "+79001234"; without a leading plus only the digits are
    // kept.
    return if (phone.trimStart().startsWith('+')) "+$digits" else digits
}

/**
 * Map search URL for the address, built with HttpUrl so the address is
 * encoded as a query parameter. Null on a blank address.
 */
fun clientRouteUrl(address: String): String? {
    val out = address.trim()
    if (out.isEmpty()) return null
    // The empty path segment adds a trailing slash after "maps".
    return HttpUrl.Builder()
        .scheme("https").host("yandex.ru")
        .addPathSegment("maps").addPathSegment("")
        .addQueryParameter("text", out)
        .build()
        .toString()
}
