/*
 * The stand-in backend (stubs/), sync area: each account's record feed and blobs, in memory.
 * GET sync/records?since=&limit= pages the feed by sequence number (the cursor); PUT
 * sync/records/{kind}/{id} keeps the later edit (updatedAt; an equal or older one is not applied
 * and the stored record comes back) and names the record's blobs the server lacks; PUT / GET
 * sync/blobs/{sha} store and return blobs, checked against their SHA-256.
 */
package ru.rennono.inucar.stubs

import java.time.Instant
import java.time.format.DateTimeParseException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

object SyncRoutes : RouteArea {
    private const val API = "/api/ios/v1"
    private val kindFormat = Regex("[a-z][a-z0-9_-]{1,31}")
    private val idFormat = Regex("[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}")
    private val shaFormat = Regex("[0-9a-f]{64}")
    private val cursorFormat = Regex("[0-9]{1,18}")
    private const val MAX_BLOB = 40 * 1024 * 1024

    private class Stored(val updatedAt: Instant, val record: JsonObject, val seq: Long)
    private class Feed {
        var seq = 0L
        val records = mutableMapOf<String, Stored>() // "kind/id"
        val blobs = mutableMapOf<String, ByteArray>()
    }

    private val feeds = mutableMapOf<String, Feed>()
    private fun feed(account: String) = feeds.getOrPut(account) { Feed() }

    override fun routes(routes: Routes) {
        routes.get("$API/sync/records") { call -> page(call) }
        routes.put("$API/sync/records/{kind}/{id}") { call -> putRecord(call) }
        routes.put("$API/sync/blobs/{sha}") { call -> putBlob(call) }
        routes.get("$API/sync/blobs/{sha}") { call -> getBlob(call) }
    }

    override fun forget(account: String) {
        feeds.remove(account)
    }

    private fun page(call: Call): Reply {
        val feed = feed(AuthRoutes.requireAccount(call))
        val since = call.query["since"] ?: "0"
        if (!cursorFormat.matches(since)) return error(400, "invalid_cursor")
        val limit = (call.query["limit"] ?: "50").toIntOrNull()?.takeIf { it in 1..200 } ?: return error(400, "invalid_limit")
        val after = feed.records.values.filter { it.seq > since.toLong() }.sortedBy { it.seq }
        val items = after.take(limit)
        return json(200) {
            put("items", JsonArray(items.map { it.record }))
            put("nextSince", (items.lastOrNull()?.seq ?: since.toLong()).toString())
            put("hasMore", after.size > items.size)
        }
    }

    private fun putRecord(call: Call): Reply {
        val feed = feed(AuthRoutes.requireAccount(call))
        val kind = call.params.getValue("kind")
        val id = call.params.getValue("id")
        if (!kindFormat.matches(kind) || !idFormat.matches(id)) return error(400, "invalid_record")
        val updatedText = call.string("updatedAt") ?: return error(400, "invalid_record")
        val updatedAt = try { Instant.parse(updatedText) } catch (e: DateTimeParseException) { return error(400, "invalid_record") }
        val deleted = (call.json["deleted"] as? JsonPrimitive)?.booleanOrNull ?: return error(400, "invalid_record")
        val payload = call.json["payload"].let { if (it == null || it == JsonNull) null else it as? JsonObject ?: return error(400, "invalid_record") }
        val blobs = (call.json["blobs"] as? JsonArray ?: JsonArray(emptyList()))
            .map { (it as? JsonPrimitive)?.contentOrNull?.takeIf(shaFormat::matches) ?: return error(400, "invalid_blob") }
        val key = "$kind/$id"
        val stored = feed.records[key]
        val applied = stored == null || updatedAt.isAfter(stored.updatedAt)
        if (applied) {
            val seq = ++feed.seq
            val record = buildJsonObject {
                put("kind", kind)
                put("id", id)
                put("updatedAt", updatedText)
                put("deletedAt", if (deleted) JsonPrimitive(updatedText) else JsonNull)
                put("payload", payload ?: JsonNull)
                put("blobs", JsonArray(blobs.distinct().sorted().map(::JsonPrimitive)))
                put("seq", seq.toString())
            }
            feed.records[key] = Stored(updatedAt, record, seq)
        }
        val missing = if (applied && !deleted) blobs.distinct().filter { it !in feed.blobs } else emptyList()
        return json(200) {
            put("applied", applied)
            put("record", feed.records.getValue(key).record)
            put("missingBlobs", JsonArray(missing.map(::JsonPrimitive)))
        }
    }

    private fun putBlob(call: Call): Reply {
        val feed = feed(AuthRoutes.requireAccount(call))
        val sha = call.params.getValue("sha")
        if (!shaFormat.matches(sha)) return error(400, "invalid_blob")
        if (call.body.size > MAX_BLOB) return error(413, "blob_too_large")
        if (sha256Hex(call.body) != sha) return error(400, "blob_digest_mismatch")
        val known = sha in feed.blobs
        feed.blobs[sha] = call.body
        return json(if (known) 200 else 201) { put("sha256", sha) }
    }

    private fun getBlob(call: Call): Reply {
        val feed = feed(AuthRoutes.requireAccount(call))
        val sha = call.params.getValue("sha")
        if (!shaFormat.matches(sha)) return error(400, "invalid_blob")
        val bytes = feed.blobs[sha] ?: return error(404, "blob_not_found")
        return Reply(200, bytes, "application/octet-stream")
    }
}
