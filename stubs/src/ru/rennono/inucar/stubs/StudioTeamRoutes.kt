/*
 * The stand-in backend (stubs/), studio team area: the owner's team on studio-api.example
 * (studio/team: list, add with an invitation, patch role/staff/disabled, renew the invitation;
 * Max tier and server storage, as the wallet's studio object says), and the member's side on
 * every host (studio/join with an invitation token, studio/member, studio/member/book and
 * studio/member/actions advancing an order new -> inWork -> ready -> issued; a master sees no money
 * and no issued orders and can't issue; issuing needs the order paid). The book a member reads is
 * the owner's studio book in [books] (orders, clients, cars, operations), which the studio areas or
 * a test put there; advancing an order changes it there. All in memory.
 */
package ru.rennono.inucar.stubs

import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

object StudioTeamRoutes : RouteArea {
    private const val API = "/api/ios/v1"
    private const val HOST = "studio-api.example"
    private val roles = setOf("master", "admin", "manager")
    private val statuses = listOf("new", "inWork", "ready", "issued")

    private class Member(
        val id: String, val owner: String, var displayName: String, var role: String, var staffId: String?,
    ) {
        var state = "invited"
        var token: String? = null
        var expiresAt: Instant? = null
        var account: String? = null
        var lastSeenAt: Instant? = null
    }

    private val members = mutableListOf<Member>()
    /** Owner account -> its studio book as a member reads it: {orders, clients, cars, operations}. */
    val books = mutableMapOf<String, JsonObject>()

    override fun routes(routes: Routes) {
        routes.get("$API/studio/team", HOST) { call -> synchronized(this) { team(call) } }
        routes.post("$API/studio/team", HOST) { call -> synchronized(this) { add(call) } }
        routes.patch("$API/studio/team/{id}", HOST) { call -> synchronized(this) { patch(call) } }
        routes.post("$API/studio/team/{id}/invite", HOST) { call -> synchronized(this) { renew(call) } }
        routes.post("$API/studio/join") { call -> synchronized(this) { join(call) } }
        routes.get("$API/studio/member") { call -> synchronized(this) { member(call) } }
        routes.get("$API/studio/member/book") { call -> synchronized(this) { book(call) } }
        routes.post("$API/studio/member/actions") { call -> synchronized(this) { action(call) } }
    }

    override fun forget(account: String) {
        synchronized(this) {
            members.removeAll { it.owner == account || it.account == account }
            books.remove(account)
        }
    }

    /** The owner whose studio [account] works in as an active admin under [membershipId]. */
    fun adminOwner(account: String, membershipId: String?): String? = synchronized(this) {
        members.firstOrNull {
            it.account == account && it.id.equals(membershipId, true) && it.state == "active" && it.role == "admin"
        }?.owner
    }

    /** The team needs a studio on the Max tier with its book on the server. */
    private fun owner(call: Call): String {
        val account = AuthRoutes.requireAccount(call)
        val studio = WalletRoutes.studios[account] ?: throw Refusal(error(403, "studio_required"))
        if (studio["tier"]?.jsonPrimitive?.contentOrNull != "max") throw Refusal(error(403, "max_required"))
        if (studio["storage"]?.jsonPrimitive?.contentOrNull != "server") throw Refusal(error(403, "server_storage_required"))
        return account
    }

    private fun team(call: Call): Reply {
        val owner = owner(call)
        return json(200) { put("members", JsonArray(members.filter { it.owner == owner }.map(::wire))) }
    }

    private fun add(call: Call): Reply {
        val owner = owner(call)
        val name = call.string("displayName")?.trim()?.takeIf { it.isNotEmpty() && it.length <= 80 } ?: return error(400, "invalid_member")
        val role = call.string("role")?.takeIf { it in roles } ?: return error(400, "invalid_member")
        if (members.count { it.owner == owner } >= 50) return error(409, "team_full")
        val member = Member(UUID.randomUUID().toString(), owner, name, role, call.string("staffId"))
        members += member
        return invite(member)
    }

    private fun patch(call: Call): Reply {
        val owner = owner(call)
        val member = members.firstOrNull { it.owner == owner && it.id.equals(call.params["id"], true) } ?: return error(404, "member_not_found")
        val body = call.json
        call.string("role")?.let { role -> if (role in roles) member.role = role else return error(400, "invalid_member") }
        if (body.containsKey("staffId")) member.staffId = (body["staffId"] as? JsonPrimitive)?.contentOrNull
        (body["disabled"] as? JsonPrimitive)?.booleanOrNull?.let { disabled ->
            member.state = when {
                disabled -> "disabled"
                member.account != null -> "active"
                else -> "invited"
            }
        }
        return json(200) { put("member", wire(member)) }
    }

    private fun renew(call: Call): Reply {
        val owner = owner(call)
        val member = members.firstOrNull { it.owner == owner && it.id.equals(call.params["id"], true) } ?: return error(404, "member_not_found")
        if (member.state == "disabled") return error(409, "member_disabled")
        return invite(member)
    }

    /** A new invitation for [member]: 32 random bytes, url-safe, valid 7 days. */
    private fun invite(member: Member): Reply {
        val token = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(StandIn.random::nextBytes))
        member.token = token
        member.expiresAt = StandIn.now().plus(Duration.ofDays(7))
        return json(200) {
            put("member", wire(member))
            put("invite", buildJsonObject {
                put("link", "https://app.example/join/$token")
                put("appLink", "inucar://join/$token")
                put("expiresAt", member.expiresAt.toString())
            })
        }
    }

    private fun join(call: Call): Reply {
        val account = AuthRoutes.requireAccount(call)
        val token = call.string("token") ?: return error(400, "invite_invalid")
        val member = members.firstOrNull { it.token == token && it.state != "disabled" } ?: return error(404, "invite_invalid")
        if (member.expiresAt?.isAfter(StandIn.now()) != true) return error(410, "invite_expired")
        if (member.owner == account || WalletRoutes.studios[account] != null) return error(409, "own_studio")
        if (members.any { it !== member && it.account == account && it.state == "active" }) return error(409, "already_member")
        member.account = account
        member.state = "active"
        member.token = null
        return json(200) { put("member", membership(member)) }
    }

    private fun active(call: Call): Member {
        val account = AuthRoutes.requireAccount(call)
        val member = members.firstOrNull { it.account == account && it.state != "invited" } ?: throw Refusal(error(403, "not_member"))
        if (member.state == "disabled") throw Refusal(error(403, "member_disabled"))
        if (WalletRoutes.studios[member.owner]?.get("tier")?.jsonPrimitive?.contentOrNull != "max") throw Refusal(error(403, "max_required"))
        return member
    }

    private fun member(call: Call): Reply = json(200, membership(active(call)))

    private fun book(call: Call): Reply {
        val member = active(call)
        member.lastSeenAt = StandIn.now()
        val book = books[member.owner] ?: JsonObject(emptyMap())
        val master = member.role == "master"
        fun rows(name: String) = (book[name] as? JsonArray).orEmpty().map { it.jsonObject }
        // A master sees neither money nor issued orders nor clients' phones.
        val orders = rows("orders").filter { !master || it.string("status") != "issued" }.map { order ->
            if (!master) order else JsonObject(order - "discountRubles" + ("lines" to JsonArray(
                (order["lines"] as? JsonArray).orEmpty().map { JsonObject(it.jsonObject - "priceRubles") },
            )))
        }
        val clients = rows("clients").map { if (master) JsonObject(it - "phone") else it }
        return json(200) {
            put("role", member.role)
            put("book", buildJsonObject {
                put("orders", JsonArray(orders))
                put("clients", JsonArray(clients))
                put("cars", JsonArray(rows("cars")))
                put("operations", if (master) JsonArray(emptyList()) else JsonArray(rows("operations")))
            })
        }
    }

    private fun action(call: Call): Reply {
        val member = active(call)
        if (call.string("action") != "advance_status") return error(400, "invalid_action")
        val book = books[member.owner] ?: return error(404, "order_not_found")
        val orders = (book["orders"] as? JsonArray).orEmpty().map { it.jsonObject }
        val order = orders.firstOrNull { it.string("id").equals(call.string("orderId"), true) } ?: return error(404, "order_not_found")
        val from = order.string("status")
        if (from != call.string("fromStatus")) return error(409, "invalid_action")
        val next = statuses.getOrNull(statuses.indexOf(from) + 1) ?: return error(409, "invalid_action")
        if (next == "issued") {
            if (member.role == "master") return error(403, "forbidden_action")
            val remaining = total(order) - paid(book, order.string("id"))
            if (remaining > 0) return error(402, "payment_required") { put("remainingRubles", remaining) }
        }
        val changed = JsonObject(order + ("status" to JsonPrimitive(next)))
        books[member.owner] = JsonObject(book + ("orders" to JsonArray(orders.map { if (it === order) changed else it })))
        return json(200) { put("applied", true) }
    }

    private fun total(order: JsonObject): Long {
        val sum = (order["lines"] as? JsonArray).orEmpty().sumOf { line ->
            val o = line.jsonObject
            ((o["quantity"] as? JsonPrimitive)?.longOrNull ?: 1L) * ((o["priceRubles"] as? JsonPrimitive)?.longOrNull ?: 0L)
        }
        return maxOf(0L, sum - ((order["discountRubles"] as? JsonPrimitive)?.longOrNull ?: 0L))
    }

    private fun paid(book: JsonObject, orderId: String?): Long =
        (book["operations"] as? JsonArray).orEmpty().map { it.jsonObject }
            .filter { it.string("kind") == "income" && it.string("orderID").equals(orderId, true) }
            .sumOf { (it["amountRubles"] as? JsonPrimitive)?.longOrNull ?: 0L }

    private fun JsonObject.string(name: String): String? = (this[name] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.contentOrNull

    private fun studioName(owner: String): String =
        StudioChatRoutes.owners.entries.firstOrNull { it.value == owner }?.key?.let(StudiosRoutes::studioName) ?: "Студия"

    private fun membership(member: Member) = buildJsonObject {
        put("ownerStudioName", studioName(member.owner))
        put("role", member.role)
        put("displayName", member.displayName)
        put("membershipId", member.id)
    }

    private fun wire(member: Member) = buildJsonObject {
        put("id", member.id)
        put("displayName", member.displayName)
        put("role", member.role)
        put("state", member.state)
        member.staffId?.let { put("staffId", it) }
        if (member.state == "invited") member.expiresAt?.let { put("inviteExpiresAt", it.toString()) }
        member.lastSeenAt?.let { put("lastSeenAt", it.toString()) }
    }
}
