/*
 * The stand-in backend (stubs/), studio chat area (studio-api.example, and crm.example for the
 * lead funnel's inbox): chat/{client|studio|member}. A client's quote request opens one dialog per
 * studio; messages, photos, offers, bookings and booking confirmations pass between the client and
 * the studio side (the studio's owner, or an admin member of it who names the membership in
 * X-Studio-Chat-Membership), with unread counts and read marks per side, older pages, photos and a
 * studio's Telegram name. Which account owns which directory studio is [owners] (filled by the
 * studio areas or a test). All in memory.
 */
package ru.rennono.inucar.stubs

import java.util.Base64
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

object StudioChatRoutes : RouteArea {
    private const val API = "/api/ios/v1"
    private val HOSTS = listOf("studio-api.example", "crm.example")
    private const val PAGE = 50

    /** Directory studio id -> the account that owns it. */
    val owners = mutableMapOf<String, String>()
    /** Studio owner account -> its Telegram name for chat notices. */
    val telegram = mutableMapOf<String, String>()

    private class Message(
        val id: String, val seq: Long, val side: String, val kind: String, val createdAt: String,
        val text: String? = null, val photoId: String? = null, val offer: JsonObject? = null, val offerId: String? = null,
    )

    private class Dialog(
        val id: String, val studioId: String, val studioName: String, val client: String, val vehicle: String,
        val request: JsonObject, val createdAt: String,
    ) {
        val messages = mutableListOf<Message>()
        val read = mutableMapOf<String, Long>()
        var appointmentDay: String? = null
    }

    private val dialogs = mutableListOf<Dialog>()
    private val photos = mutableMapOf<String, ByteArray>()
    private val operations = mutableMapOf<String, List<String>>()
    private var seq = 0L

    override fun routes(routes: Routes) {
        for (host in HOSTS) {
            routes.get("$API/chat/{side}", host) { call -> synchronized(this) { list(call) } }
            routes.get("$API/chat/{side}/{id}", host) { call -> synchronized(this) { thread(call) } }
            routes.post("$API/chat/client/requests", host) { call -> synchronized(this) { request(call) } }
            routes.post("$API/chat/studio/telegram", host) { call -> synchronized(this) { telegram(call) } }
            routes.post("$API/chat/{side}/{id}/messages", host) { call -> synchronized(this) { message(call) } }
            routes.post("$API/chat/{side}/{id}/read", host) { call -> synchronized(this) { read(call) } }
            routes.get("$API/chat/{side}/{id}/photos/{photo}", host) { call -> synchronized(this) { photo(call) } }
        }
    }

    override fun forget(account: String) {
        synchronized(this) {
            dialogs.removeAll { it.client == account }
            owners.values.removeAll { it == account }
            telegram.remove(account)
        }
    }

    /** The directory studios whose dialogs [call]'s account may read on the side in the path. */
    private fun studiosOf(call: Call, account: String): Set<String>? = when (call.params["side"]) {
        "studio" -> owners.filterValues { it == account }.keys
        "member" -> {
            val owner = StudioTeamRoutes.adminOwner(account, call.header("X-Studio-Chat-Membership"))
                ?: throw Refusal(error(403, "not_member"))
            owners.filterValues { it == owner }.keys
        }
        else -> null
    }

    private fun visible(call: Call, account: String): List<Dialog> {
        val side = call.params["side"]
        if (side == "client") return dialogs.filter { it.client == account }
        val studios = studiosOf(call, account) ?: throw Refusal(error(404, "not_found"))
        return dialogs.filter { it.studioId in studios }
    }

    private fun dialog(call: Call, account: String): Dialog =
        visible(call, account).firstOrNull { it.id.equals(call.params["id"], true) } ?: throw Refusal(error(404, "not_found"))

    private fun viewer(call: Call) = if (call.params["side"] == "client") "client" else "studio"

    private fun list(call: Call): Reply {
        val account = AuthRoutes.requireAccount(call)
        val viewer = viewer(call)
        val found = visible(call, account).sortedByDescending { it.messages.last().seq }
        return json(200) { put("dialogs", JsonArray(found.map { summary(it, viewer) })) }
    }

    private fun thread(call: Call): Reply {
        val account = AuthRoutes.requireAccount(call)
        val dialog = dialog(call, account)
        val before = call.query["before"]?.toLongOrNull() ?: Long.MAX_VALUE
        val earlier = dialog.messages.filter { it.seq < before }
        val page = earlier.takeLast(PAGE)
        return json(200) {
            put("summary", summary(dialog, viewer(call)))
            put("request", dialog.request)
            put("messages", JsonArray(page.map(::message)))
            put("hasOlder", earlier.size > page.size)
            dialog.messages.lastOrNull { it.kind == "offer" }?.let { put("latestOffer", message(it)) }
            activeBooking(dialog)?.let { put("activeBooking", message(it)) }
        }
    }

    /** A client's quote request: one dialog per chosen studio; the same operation answers the same ids. */
    private fun request(call: Call): Reply {
        val account = AuthRoutes.requireAccount(call)
        val body = call.json
        val operation = call.string("operationId") ?: return error(400, "invalid_request")
        operations[operation]?.let { ids -> return json(200) { put("ids", JsonArray(ids.map(::JsonPrimitive))) } }
        val studioIds = (body["studioIds"] as? JsonArray)?.map { it.jsonPrimitive.content }.orEmpty()
        val vehicle = call.string("vehicle")?.takeIf(String::isNotBlank) ?: return error(400, "invalid_request")
        if (studioIds.isEmpty() || studioIds.size > 5 || studioIds.distinct().size != studioIds.size) return error(400, "invalid_request")
        val names = studioIds.map { StudiosRoutes.studioName(it) ?: return error(404, "studio_not_found") }
        val before = call.string("before")?.let(::storePhoto)
        val after = call.string("after")?.let(::storePhoto)
        val request = buildJsonObject {
            body["details"]?.let { put("details", it) }
            call.string("comment")?.let { put("comment", it) }
            call.string("phone")?.let { put("phone", it) }
            before?.let { put("beforePhotoId", it) }
            after?.let { put("afterPhotoId", it) }
        }
        val now = StandIn.now().toString()
        val ids = studioIds.zip(names).map { (studioId, name) ->
            val dialog = Dialog(UUID.randomUUID().toString(), studioId, name, account, vehicle, request, now)
            dialog.messages += Message(UUID.randomUUID().toString(), ++seq, "client", "request", now, call.string("comment"))
            dialog.read["client"] = seq
            dialogs += dialog
            dialog.id
        }
        operations[operation] = ids
        return json(200) { put("ids", JsonArray(ids.map(::JsonPrimitive))) }
    }

    /** A message into a dialog; offers and confirmations only from the studio side, bookings only from the client. */
    private fun message(call: Call): Reply {
        val account = AuthRoutes.requireAccount(call)
        val dialog = dialog(call, account)
        val side = viewer(call)
        val operation = call.string("operationId") ?: return error(400, "invalid_request")
        if (operations.containsKey(operation)) return json(200) { put("ok", true) }
        val kind = call.string("kind")
        val now = StandIn.now().toString()
        val id = UUID.randomUUID().toString()
        val message = when (kind) {
            "message" -> {
                val text = call.string("text")?.takeIf(String::isNotBlank)
                val photo = call.string("photo")?.let { storePhoto(it) ?: return error(400, "invalid_photo") }
                if (text == null && photo == null) return error(400, "invalid_request")
                Message(id, seq + 1, side, kind, now, text = text, photoId = photo)
            }
            "offer" -> {
                if (side != "studio") return error(403, "forbidden_action")
                val price = (call.json["priceRubles"] as? JsonPrimitive)?.longOrNull?.takeIf { it in 1..100_000_000 }
                    ?: return error(400, "invalid_request")
                val offer = buildJsonObject {
                    put("priceRubles", price)
                    put("timing", call.string("timing").orEmpty())
                    put("includes", call.string("includes").orEmpty())
                }
                Message(id, seq + 1, side, kind, now, offer = offer)
            }
            "booking" -> {
                if (side != "client") return error(403, "forbidden_action")
                val offerId = call.string("offerId")
                if (dialog.messages.none { it.id == offerId && it.kind == "offer" }) return error(404, "offer_not_found")
                Message(id, seq + 1, side, kind, now, offerId = offerId)
            }
            "confirmed" -> {
                if (side != "studio") return error(403, "forbidden_action")
                val offerId = call.string("offerId")
                val day = call.string("day") ?: return error(400, "invalid_request")
                if (activeBooking(dialog)?.offerId != offerId) return error(409, "booking_not_found")
                dialog.appointmentDay = day
                Message(id, seq + 1, side, kind, now, text = day, offerId = offerId)
            }
            else -> return error(400, "invalid_request")
        }
        seq += 1
        dialog.messages += message
        // The sender has read everything up to its own message.
        dialog.read[side] = message.seq
        operations[operation] = listOf(dialog.id)
        return json(200) { put("ok", true) }
    }

    private fun read(call: Call): Reply {
        val account = AuthRoutes.requireAccount(call)
        val dialog = dialog(call, account)
        val through = dialog.messages.firstOrNull { it.id.equals(call.string("through"), true) } ?: return error(404, "not_found")
        val side = viewer(call)
        dialog.read[side] = maxOf(dialog.read[side] ?: 0, through.seq)
        return json(200) { put("ok", true) }
    }

    private fun photo(call: Call): Reply {
        val account = AuthRoutes.requireAccount(call)
        val dialog = dialog(call, account)
        val id = call.params["photo"]
        val used = dialog.messages.any { it.photoId == id } ||
            dialog.request["beforePhotoId"]?.jsonPrimitive?.contentOrNull == id ||
            dialog.request["afterPhotoId"]?.jsonPrimitive?.contentOrNull == id
        val bytes = photos[id]?.takeIf { used } ?: return error(404, "not_found")
        return Reply(200, bytes, "image/jpeg")
    }

    private fun telegram(call: Call): Reply {
        val account = AuthRoutes.requireAccount(call)
        if (owners.values.none { it == account }) return error(403, "studio_required")
        val name = call.string("username")?.takeIf { Regex("[a-z0-9_]{5,32}").matches(it) } ?: return error(400, "invalid_username")
        telegram[account] = name
        return json(200) { put("ok", true) }
    }

    /** A base64 JPEG kept under a new id; null when it isn't one. */
    private fun storePhoto(base64: String): String? {
        val bytes = runCatching { Base64.getDecoder().decode(base64) }.getOrNull() ?: return null
        if (bytes.size < 2 || bytes[0] != 0xFF.toByte() || bytes[1] != 0xD8.toByte()) return null
        return UUID.randomUUID().toString().also { photos[it] = bytes }
    }

    /** The client's latest booking while the studio hasn't confirmed it. */
    private fun activeBooking(dialog: Dialog): Message? {
        val booking = dialog.messages.lastOrNull { it.kind == "booking" } ?: return null
        return booking.takeIf { dialog.messages.none { it.kind == "confirmed" && it.seq > booking.seq } }
    }

    private fun summary(dialog: Dialog, viewer: String): JsonObject = buildJsonObject {
        val other = if (viewer == "client") "studio" else "client"
        val read = dialog.read[viewer] ?: 0
        put("id", dialog.id)
        put("studioName", dialog.studioName)
        put("vehicle", dialog.vehicle)
        put("unread", dialog.messages.count { it.side == other && it.seq > read })
        put("lastMessage", message(dialog.messages.last()))
        put("createdAt", dialog.createdAt)
        put("stage", if (dialog.appointmentDay != null) "booked" else "new")
        dialog.appointmentDay?.let { put("appointmentDay", it) }
    }

    private fun message(message: Message): JsonObject = buildJsonObject {
        put("id", message.id)
        put("seq", message.seq.toString())
        put("side", message.side)
        put("kind", message.kind)
        put("createdAt", message.createdAt)
        message.text?.let { put("text", it) }
        message.photoId?.let { put("photoId", it) }
        message.offer?.let { put("offer", it) }
        message.offerId?.let { put("offerId", it) }
    }
}
