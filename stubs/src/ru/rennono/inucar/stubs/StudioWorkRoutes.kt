/*
 * The stand-in backend (stubs/), studio workspace area: the studio's storage switch
 * (studio-api.example `studio/storage`, which changes the `studio` object that `wallet` returns),
 * the client order links an owner publishes and revokes (crm.example `studio/order-links`), the
 * remote signing requests on those links (`studio/order-links/{id}/sign-request`, with reject) and
 * the studio logo (`studio/logo`). Everything is kept in memory per account; a studio account is
 * one whose wallet has a `studio` object (WalletRoutes.studios).
 */
package ru.rennono.inucar.stubs

import java.time.Duration
import java.util.Base64
import java.util.UUID
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

object StudioWorkRoutes : RouteArea {
    private const val API = "/api/ios/v1"
    private const val CRM = "crm.example"
    private const val LINK_BASE = "https://orders.service.example/z/"

    /** A published order link: its token, the snapshot the client sees and the snapshot's fingerprint. */
    class OrderLink(val account: String, val orderId: String, val token: String, var snapshot: JsonObject)

    /** A signing request on an order link. */
    class SignRequest(
        val id: String,
        val signToken: String,
        val document: ByteArray,
        val digest: String,
        val fingerprint: String,
        val fileName: String,
        val expiresAt: java.time.Instant,
    ) {
        var status = "pending"
        var signedAt: java.time.Instant? = null
        var signerName: String? = null
    }

    /** account -> order id -> link. */
    private val links = mutableMapOf<String, MutableMap<String, OrderLink>>()
    /** account -> order id -> sign request. */
    private val signing = mutableMapOf<String, MutableMap<String, SignRequest>>()
    /** account -> logo bytes. */
    private val logos = mutableMapOf<String, ByteArray>()

    /** The order link a client opens by its token, or null when it was never published or is revoked. */
    fun orderLink(token: String): OrderLink? = links.values.firstNotNullOfOrNull { byOrder ->
        byOrder.values.firstOrNull { it.token == token }
    }

    /** The pending signing request behind a client's sign link, or null. */
    fun signRequest(token: String, signToken: String): SignRequest? {
        val link = orderLink(token) ?: return null
        return signing[link.account]?.get(link.orderId)?.takeIf { it.signToken == signToken && it.status == "pending" }
    }

    private fun token(): String {
        val bytes = ByteArray(16).also(StandIn.random::nextBytes)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    private fun studio(account: String): JsonObject =
        WalletRoutes.studios[account] ?: throw Refusal(error(403, "studio_required"))

    private fun JsonObject.text(name: String): String? = (this[name] as? JsonPrimitive)?.contentOrNull

    private fun JsonObject.with(name: String, value: String?): JsonObject =
        JsonObject(if (value == null) this - name else this + (name to JsonPrimitive(value)))

    /** The studio of a signed-in account that keeps its book on the server. */
    private fun serverStudio(call: Call): String {
        val account = AuthRoutes.requireAccount(call)
        if (studio(account).text("storage") != "server") throw Refusal(error(403, "server_storage_required"))
        return account
    }

    private fun orderId(call: Call): String = call.params.getValue("id").lowercase()

    private fun requestJson(request: SignRequest, link: OrderLink) = buildJsonObject {
        put("id", request.id)
        put("status", request.status)
        if (request.status == "pending") put("url", "$LINK_BASE${link.token}?s=${request.signToken}")
        put("expiresAt", request.expiresAt.toString())
        request.signedAt?.let { put("signedAt", it.toString()) }
        request.signerName?.let { put("signerName", it) }
        put("documentSha256", request.digest)
    }

    override fun routes(routes: Routes) {
        routes.put("$API/studio/storage") { call ->
            val account = AuthRoutes.requireAccount(call)
            val studio = studio(account)
            val storage = call.string("storage")
            val consent = call.json["consent"]?.jsonPrimitive?.booleanOrNull == true
            when {
                storage != "device" && storage != "server" -> error(400, "invalid_request")
                storage == "server" && !consent -> error(400, "consent_required")
                else -> {
                    val updated = studio.with("storage", storage)
                    WalletRoutes.studios[account] = updated
                    json(200) { put("studio", updated) }
                }
            }
        }
        routes.post("$API/studio/order-links", CRM) { call ->
            val account = serverStudio(call)
            val orderId = call.string("orderID")?.lowercase() ?: return@post error(400, "invalid_request")
            val snapshot = call.json["snapshot"] as? JsonObject ?: return@post error(400, "invalid_request")
            val byOrder = links.getOrPut(account) { mutableMapOf() }
            // One link per order: publishing again replaces what the client sees under the same address.
            val link = byOrder[orderId]?.also { it.snapshot = snapshot } ?: OrderLink(account, orderId, token(), snapshot)
            byOrder[orderId] = link
            json(200) { put("url", "$LINK_BASE${link.token}") }
        }
        routes.delete("$API/studio/order-links/{id}", CRM) { call ->
            val account = AuthRoutes.requireAccount(call)
            val orderId = orderId(call)
            links[account]?.remove(orderId) ?: return@delete error(404, "order_link_not_found")
            signing[account]?.remove(orderId)
            json(200) { put("revoked", true) }
        }
        routes.put("$API/studio/logo", CRM) { call ->
            val account = AuthRoutes.requireAccount(call)
            val studio = studio(account)
            val type = call.header("Content-Type").orEmpty()
            if (call.body.isEmpty() || !(type.startsWith("image/png") || type.startsWith("image/jpeg"))) {
                return@put error(400, "invalid_logo")
            }
            val sha = sha256Hex(call.body)
            logos[account] = call.body
            WalletRoutes.studios[account] = studio.with("logoSha256", sha)
            json(200) { put("logoSha256", sha) }
        }
        routes.delete("$API/studio/logo", CRM) { call ->
            val account = AuthRoutes.requireAccount(call)
            val studio = studio(account)
            logos.remove(account)
            WalletRoutes.studios[account] = studio.with("logoSha256", null)
            json(200) { put("deleted", true) }
        }
        routes.get("$API/studio/order-links/{id}/sign-request", CRM) { call ->
            val account = serverStudio(call)
            val orderId = orderId(call)
            val link = links[account]?.get(orderId)
            val request = signing[account]?.get(orderId)?.also {
                if (it.status == "pending" && StandIn.now().isAfter(it.expiresAt)) it.status = "expired"
            }
            json(200) { put("request", if (request == null || link == null) JsonNull else requestJson(request, link)) }
        }
        routes.put("$API/studio/order-links/{id}/sign-request", CRM) { call ->
            val account = serverStudio(call)
            if (studio(account).text("tier") != "max") return@put error(403, "max_required")
            val orderId = orderId(call)
            val link = links[account]?.get(orderId) ?: return@put error(409, "order_link_required")
            val digest = sha256Hex(call.body)
            if (call.body.size > 5 * 1024 * 1024) return@put error(413, "document_too_large")
            if (!call.body.decodeToString(0, minOf(5, call.body.size)).startsWith("%PDF-") ||
                call.header("X-Document-SHA256") != digest
            ) {
                return@put error(400, "invalid_document")
            }
            val fingerprint = call.header("X-Document-Fingerprint") ?: return@put error(400, "invalid_request")
            val fileName = call.header("X-Studio-Signature-File") ?: return@put error(400, "invalid_request")
            val existing = signing[account]?.get(orderId)
            if (existing?.status == "signed" && existing.fingerprint == fingerprint) return@put error(409, "already_signed")
            val request = SignRequest(
                id = UUID.randomUUID().toString(),
                signToken = token(),
                document = call.body,
                digest = digest,
                fingerprint = fingerprint,
                fileName = fileName,
                expiresAt = StandIn.now().plus(Duration.ofDays(7)),
            )
            signing.getOrPut(account) { mutableMapOf() }[orderId] = request
            json(200) { put("request", requestJson(request, link)) }
        }
        routes.delete("$API/studio/order-links/{id}/sign-request", CRM) { call ->
            val account = serverStudio(call)
            signing[account]?.remove(orderId(call)) ?: return@delete error(404, "sign_request_not_found")
            json(200) { put("cancelled", true) }
        }
        routes.post("$API/studio/order-links/{id}/sign-request/reject", CRM) { call ->
            val account = serverStudio(call)
            val orderId = orderId(call)
            val request = signing[account]?.get(orderId) ?: return@post error(404, "sign_request_not_found")
            if (!request.id.equals(call.string("requestID"), ignoreCase = true)) return@post error(409, "sign_request_closed")
            signing[account]?.remove(orderId)
            json(200) { put("rejected", true) }
        }
    }

    override fun forget(account: String) {
        links.remove(account)
        signing.remove(account)
        logos.remove(account)
    }
}
