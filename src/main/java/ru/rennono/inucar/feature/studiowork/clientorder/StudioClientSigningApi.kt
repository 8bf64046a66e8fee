/*
 * Client-side calls for fetching and signing an order document through a public order link, and
 * for revoking a studio's sign request. Each public call builds its path from the link token and a
 * checked request UUID, and sends the link's sign token as a header. A link without a sign token
 * fails before any request is made. Replies missing a field or holding a bad PNG raise
 * IOException.
 */
package ru.rennono.inucar.feature.studiowork.clientorder

import java.io.IOException
import java.util.Base64

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import ru.rennono.inucar.feature.studiowork.settings.StudioHttp
import ru.rennono.inucar.feature.studiowork.settings.StudioHttpError
import ru.rennono.inucar.feature.studiowork.settings.string
import ru.rennono.inucar.feature.studiowork.team.studioInstant
import ru.rennono.inucar.feature.studiowork.team.studioUuid

class StudioClientSigningApi(private val http: StudioHttp) {

    suspend fun document(link: StudioLink.Order, requestId: String): StudioSignDocument =
        http.pdf(path(link, requestId, "document"), headers(link) , 5 * 1_048_576)
            .let { verifiedStudioDocument(it.first, it.second) }

    suspend fun sign(
        link: StudioLink.Order,
        requestId: String,
        document: StudioSignDocument,
        signerName: String,
        png: ByteArray,
    ): StudioSignReceipt {
        // Bad names (blank, letterless, over 80 code points, with control characters) and non-PNG
        // or oversize images throw IllegalArgumentException before anything is sent.
        val name = requireNotNull(normalizeStudioSigner(signerName))
        require(studioSignaturePng(png))
        val payload = buildJsonObject {
            // Sends back the hash verified in document(), so the signature refers to the exact
            // bytes that were shown.
            put("documentSha256", document.sha256)
            put("signerName", name)
            put("accepted", true)
            put("png", Base64.getEncoder().encodeToString(png))
        }
        val json = http.json(path(link, requestId, "signature"), "POST", payload, headers(link))
        return StudioSignReceipt(
            signedAt = studioInstant(json.string("signedAt")) ?: throw IOException(),
            signerName = json.string("signerName") ?: throw IOException(),
        )
    }

    suspend fun ownSignature(link: StudioLink.Order, requestId: String): StudioSignedReceipt {
        val json = http.json(path(link, requestId, "signature"), headers = headers(link))
        val png = Base64.getDecoder().decode(json.string("png") ?: throw IOException())
        if (!studioSignaturePng(png)) throw IOException()
        return StudioSignedReceipt(
            StudioSignReceipt(
                studioInstant(json.string("signedAt")) ?: throw IOException(),
                json.string("signerName") ?: throw IOException(),
            ),
            png,
        )
    }

    suspend fun ownDocument(link: StudioLink.Order, requestId: String): StudioOwnSignedDocument =
        StudioOwnSignedDocument(ownSignature(link, requestId), document(link, requestId))

    suspend fun revoke(orderId: String) {
        try {
            http.json("studio/order-links/${requireNotNull(studioUuid(orderId))}/sign-request", "DELETE")
        } catch (error: StudioHttpError) {
            if (error.code != "sign_request_not_found") throw error
        }
    }

    private fun path(link: StudioLink.Order, requestId: String, part: String): String {
        // Checks the token by wrapping it in a link URI for the parser before it goes into the
        // path.
        require(StudioLinkParser.parse("inucar://z/${link.token}") != null)
        return "public/order-links/${link.token}/sign-requests/${requireNotNull(studioUuid(requestId))}/$part"
    }

    private fun headers(link: StudioLink.Order) =
        mapOf("X-Sign-Token" to requireNotNull(link.signToken))
}
