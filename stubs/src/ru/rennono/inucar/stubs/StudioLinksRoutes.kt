/*
 * The stand-in backend (stubs/), client side of studio order links (api-server.example and
 * studio-api.example): public/order-links/{token} shows the order snapshot the studio published,
 * with its signing request when the link carries the sign token (X-Sign-Token); the request's PDF
 * (X-Document-SHA256), and the client's signature: POSTed once by a signed-in account for the exact
 * document it was shown (documentSha256), then read back by that account. The studio side puts
 * links in with [publish] (the order-link area of the workspace, or a test). All in memory.
 */
package ru.rennono.inucar.stubs

import java.time.Duration
import java.util.Base64
import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object StudioLinksRoutes : RouteArea {
    private const val API = "/api/ios/v1"
    private val HOSTS = listOf("api-server.example", "studio-api.example")

    class SignRequest(val id: String, val pdf: ByteArray) {
        val expiresAt = StandIn.now().plus(Duration.ofDays(3))
        var signer: String? = null
        var signedAt: String? = null
        var signerName: String? = null
        var png: String? = null
    }

    class OrderLink(val snapshot: JsonObject, val signToken: String?, val request: SignRequest?)

    private val links = mutableMapOf<String, OrderLink>()

    /** Publishes [snapshot] under a new 22-character token; returns (token, sign token). */
    fun publish(snapshot: JsonObject, pdf: ByteArray? = null): Pair<String, String?> = synchronized(this) {
        val token = StandIn.token(16).take(22)
        val sign = pdf?.let { StandIn.token(16).take(22) }
        links[token] = OrderLink(snapshot, sign, pdf?.let { SignRequest(UUID.randomUUID().toString(), it) })
        token to sign
    }

    override fun routes(routes: Routes) {
        for (host in HOSTS) {
            routes.get("$API/public/order-links/{token}", host) { call -> synchronized(this) { order(call) } }
            routes.get("$API/public/order-links/{token}/sign-requests/{id}/document", host) { call -> synchronized(this) { document(call) } }
            routes.get("$API/public/order-links/{token}/sign-requests/{id}/signature", host) { call -> synchronized(this) { signature(call) } }
            routes.post("$API/public/order-links/{token}/sign-requests/{id}/signature", host) { call -> synchronized(this) { sign(call) } }
        }
    }

    private fun link(call: Call): OrderLink = links[call.params["token"]] ?: throw Refusal(error(404, "order_link_not_found"))

    /** The signing request of the link, for a caller holding its sign token. */
    private fun request(call: Call): SignRequest {
        val link = link(call)
        val request = link.request?.takeIf { link.signToken != null && call.header("X-Sign-Token") == link.signToken }
        if (request == null || !request.id.equals(call.params["id"], true)) throw Refusal(error(404, "sign_request_not_found"))
        if (request.signedAt == null && !StandIn.now().isBefore(request.expiresAt)) throw Refusal(error(410, "sign_request_expired"))
        return request
    }

    private fun order(call: Call): Reply {
        val link = link(call)
        val request = link.request?.takeIf { link.signToken != null && call.header("X-Sign-Token") == link.signToken }
        return json(200) {
            put("order", link.snapshot)
            request?.let {
                put("signing", buildJsonObject {
                    put("requestID", it.id)
                    put("status", if (it.signedAt != null) "signed" else "pending")
                    put("expiresAt", it.expiresAt.toString())
                    it.signedAt?.let { at -> put("signedAt", at) }
                })
            }
        }
    }

    private fun document(call: Call): Reply {
        AuthRoutes.requireAccount(call)
        val request = request(call)
        return Reply(200, request.pdf, "application/pdf", mapOf("X-Document-SHA256" to sha256Hex(request.pdf)))
    }

    private fun sign(call: Call): Reply {
        val account = AuthRoutes.requireAccount(call)
        val request = request(call)
        if (request.signedAt != null) return error(409, if (request.signer == account) "already_signed" else "signed_by_other")
        if (call.string("documentSha256") != sha256Hex(request.pdf)) return error(409, "document_changed")
        val name = call.string("signerName")?.trim()?.takeIf { it.isNotEmpty() } ?: return error(400, "invalid_signature")
        val png = call.string("png") ?: return error(400, "invalid_signature")
        val bytes = runCatching { Base64.getDecoder().decode(png) }.getOrNull()
        if ((call.json["accepted"] as? JsonPrimitive)?.booleanOrNull != true || bytes == null || bytes.size < 8 ||
            !bytes.copyOfRange(0, 8).contentEquals(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A))
        ) return error(400, "invalid_signature")
        request.signer = account
        request.signedAt = StandIn.now().toString()
        request.signerName = name
        request.png = png
        return receipt(request)
    }

    private fun signature(call: Call): Reply {
        val account = AuthRoutes.requireAccount(call)
        val request = request(call)
        if (request.signedAt == null) return error(404, "sign_request_not_found")
        if (request.signer != account) return error(403, "claimed_by_other")
        return receipt(request)
    }

    private fun receipt(request: SignRequest) = json(200) {
        put("signedAt", request.signedAt)
        put("signerName", request.signerName)
        put("png", request.png)
    }
}
