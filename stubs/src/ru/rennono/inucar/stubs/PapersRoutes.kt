/*
 * The stand-in backend (stubs/), papers area ("papers" part):
 * - app.example  POST api/ios/v1/europrotocol/{create,join,write,read,delete}: the two-phone exchange of
 *   sealed driver parts. The owner creates a session (id, its bearer, the invite token); a guest joins
 *   with the invite token and its own bearer; each side writes its sealed part and reads both. Parts are
 *   opaque here. Unknown or expired (24 h) sessions answer 404; a wrong bearer or invite 404 too.
 * - api.example  POST api/ios/v1/europrotocol/scheme (signed in): accepts photos, answers 202 {"id"};
 *   GET .../scheme/{id} answers {"status":"ready","sketch":{...}} with a plain two-car crossroads sketch
 *   (a renderer stand-in).
 * - journal.example GET api/ios/v1/news?limit=&cursor=: a one-page feed (ETag, 304 for If-None-Match).
 * Handbook references (handbook.example .../public/reference/{name}) are served by ReferenceRoutes.
 */
package ru.rennono.inucar.stubs

import java.time.Duration
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

object PapersRoutes : RouteArea {
    private class Session(
        val owner: String,
        val invite: String,
        val created: Instant,
        @Volatile var guest: String? = null,
        @Volatile var a: String? = null,
        @Volatile var b: String? = null,
    )

    private val sessions = ConcurrentHashMap<String, Session>()
    private val schemes = ConcurrentHashMap<String, String>()
    private val lifetime = Duration.ofHours(24)
    private const val partLimit = 32 * 1024

    private fun live(id: String?): Session? {
        val session = sessions[id ?: return null] ?: return null
        if (StandIn.now() >= session.created.plus(lifetime)) {
            sessions.remove(id)
            return null
        }
        return session
    }

    override fun routes(routes: Routes) {
        routes.post("/api/ios/v1/europrotocol/{operation}", host = "app.example") { call ->
            val bearer = call.bearer ?: return@post error(401, "unauthorized")
            val id = call.string("id") ?: return@post error(400, "invalid_request")
            when (call.params.getValue("operation")) {
                "create" -> {
                    val invite = call.string("invite") ?: return@post error(400, "invalid_request")
                    if (sessions.putIfAbsent(id, Session(bearer, invite, StandIn.now())) != null) {
                        return@post error(409, "exists")
                    }
                    Reply(204)
                }
                "join" -> {
                    val session = live(id) ?: return@post error(404, "not_found")
                    if (call.string("invite") != session.invite || bearer == session.owner) return@post error(404, "not_found")
                    synchronized(session) {
                        if (session.guest != null && session.guest != bearer) return@post error(404, "not_found")
                        session.guest = bearer
                    }
                    Reply(204)
                }
                "write" -> {
                    val session = live(id) ?: return@post error(404, "not_found")
                    val part = call.string("part")?.takeIf { it.length <= partLimit } ?: return@post error(400, "invalid_request")
                    when (bearer) {
                        session.owner -> session.a = part
                        session.guest -> session.b = part
                        else -> return@post error(404, "not_found")
                    }
                    Reply(204)
                }
                "read" -> {
                    val session = live(id) ?: return@post error(404, "not_found")
                    if (bearer != session.owner && bearer != session.guest) return@post error(404, "not_found")
                    json(200) {
                        put("a", session.a?.let(::JsonPrimitive) ?: JsonNull)
                        put("b", session.b?.let(::JsonPrimitive) ?: JsonNull)
                        put("joined", session.guest != null)
                    }
                }
                "delete" -> {
                    val session = live(id) ?: return@post error(404, "not_found")
                    if (bearer != session.owner && bearer != session.guest) return@post error(404, "not_found")
                    sessions.remove(id)
                    Reply(204)
                }
                else -> error(404, "not_found")
            }
        }

        routes.post("/api/ios/v1/europrotocol/scheme", host = "api.example") { call ->
            if (call.bearer == null || AuthRoutes.account(call) == null) return@post error(401, "unauthorized")
            val photos = call.json["photos"] as? kotlinx.serialization.json.JsonArray
            if (photos == null || photos.isEmpty()) return@post error(400, "invalid_request")
            val id = UUID.randomUUID().toString()
            schemes[id] = call.bearer!!
            json(202) { put("id", id) }
        }

        routes.get("/api/ios/v1/europrotocol/scheme/{id}", host = "api.example") { call ->
            val owner = schemes[call.params.getValue("id")] ?: return@get error(404, "not_found")
            if (owner != call.bearer) return@get error(404, "not_found")
            // The photos are only checked for being a non-empty array and are never read. Every
            // scheme id gets this same fixed sketch, whatever the photos show.
            json(200) {
                put("status", "ready")
                putJsonObject("sketch") {
                    putJsonObject("a") { put("x", 0.35); put("y", 0.55) }
                    putJsonObject("b") { put("x", 0.55); put("y", 0.35) }
                    put("angleA", 0.0)
                    put("angleB", 90.0)
                    putJsonObject("impact") { put("x", 0.5); put("y", 0.5) }
                    putJsonArray("roads") {
                        add(buildJsonArray { add(point(0.1, 0.5)); add(point(0.9, 0.5)) })
                        add(buildJsonArray { add(point(0.5, 0.1)); add(point(0.5, 0.9)) })
                    }
                    put("roadNote", "Перекрёсток равнозначных дорог")
                }
            }
        }

        routes.get("/api/ios/v1/news", host = "journal.example") { call ->
            val body = buildJsonObject {
                put("version", "1")
                put("updatedAt", "2026-12-01T09:00:00Z")
                putJsonArray("items") {
                    add(buildJsonObject {
                        put("id", "live-osago-check")
                        put("publishedAt", "2026-12-10T09:00:00Z")
                        put("category", "Правила")
                        put("title", "Проверка полиса по номеру автомобиля")
                        put("summary", "Где проверить ОСАГО перед поездкой.")
                        put("body", "Полис можно проверить на сайте РСА по госномеру или VIN.")
                        put("readingMinutes", "2")
                        putJsonArray("topics") { add(JsonPrimitive("rules")) }
                    })
                }
            }.toString().encodeToByteArray()
            val etag = "\"" + sha256Hex(body) + "\""
            if (call.header("If-None-Match") == etag) Reply(304, headers = mapOf("ETag" to etag))
            else Reply(200, body, "application/json", mapOf("ETag" to etag))
        }
    }

    private fun point(x: Double, y: Double) = buildJsonObject { put("x", x); put("y", y) }

    override fun forget(account: String) {}
}
