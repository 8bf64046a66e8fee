/*
 * The stand-in backend (stubs/), try-on area, on tryon.example and render.example (interior):
 * GET account; POST vehicle-recognition (a fixed "needs confirmation" report); GET the public film
 * catalog (stubs/catalog/films.json, a newer revision than the app's bundled films, signed, with ETag
 * and 304); POST renders
 * (multipart sourceImage + look, Idempotency-Key, one render from the wallet's allowance: 402 when
 * none is left, X-InUCar-Studio needs a studio); GET renders (active), renders/{id} (each poll moves
 * queued -> running -> ready), renders/by-key; GET/POST renders/{id}/share-link; GET garage,
 * DELETE garage/{id}; GET media/{id}/{before|after|thumbnail}. The renderer is a plain stand-in: the
 * "after" image is the submitted photo tinted with the look's film colour.
 */
package ru.rennono.inucar.stubs

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.util.UUID
import javax.imageio.ImageIO
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

object TryOnRoutes : RouteArea {
    private const val API = "/api/ios/v1"
    private val HOSTS = listOf("tryon.example", "render.example")
    private val RETENTION: Duration = Duration.ofDays(30)
    private val identifier = Regex("[A-Za-z0-9_-]{1,128}")

    private class Job(
        val id: String,
        val account: String,
        val key: String,
        val host: String,
        val kind: String,
        val look: JsonObject,
        val source: ByteArray,
        val createdAt: java.time.Instant,
    ) {
        var polls = 0
        var status = "queued"
        var share: String? = null
        var deleted = false
    }

    private val jobs = linkedMapOf<String, Job>()
    private val shares = mutableMapOf<String, String>() // token -> job id
    private val catalogFile = File("stubs/catalog/films.json")

    override fun routes(routes: Routes) {
        for (host in HOSTS) {
            routes.get("$API/account", host) { call ->
                json(200) { putJsonObject("account") { put("id", AuthRoutes.requireAccount(call)) } }
            }
            routes.post("$API/vehicle-recognition", host) { call -> recognize(call) }
            routes.get("/api/public/v1/catalog/films", host) { call -> filmCatalog(call) }
            routes.post("$API/renders", host) { call -> submit(call) }
            routes.get("$API/renders", host) { call ->
                val account = AuthRoutes.requireAccount(call)
                json(200, buildJsonObject {
                    putJsonArray("items") {
                        jobs.values.filter { it.account == account && it.status != "ready" && !it.deleted }.forEach { add(jobJson(it)) }
                    }
                })
            }
            routes.get("$API/renders/by-key", host) { call ->
                val account = AuthRoutes.requireAccount(call)
                val key = call.header("Idempotency-Key") ?: return@get error(400, "missing_key")
                val job = jobs.values.firstOrNull { it.account == account && it.key == key && it.host == call.host }
                    ?: return@get error(404, "render_not_found")
                json(200) { put("job", jobJson(job)) }
            }
            routes.get("$API/renders/{id}", host) { call ->
                val job = ownJob(call) ?: return@get error(404, "render_not_found")
                // Each poll moves the render one step on: queued, running, ready.
                job.polls += 1
                job.status = when {
                    job.polls >= 2 -> "ready"
                    else -> "running"
                }
                json(200) { put("job", jobJson(job)) }
            }
            routes.get("$API/renders/{id}/share-link", host) { call -> shareLink(call, create = false) }
            routes.post("$API/renders/{id}/share-link", host) { call -> shareLink(call, create = true) }
            routes.get("$API/garage", host) { call -> garage(call) }
            routes.delete("$API/garage/{id}", host) { call ->
                val account = AuthRoutes.requireAccount(call)
                val job = jobs[call.params.getValue("id")]?.takeIf { it.account == account && !it.deleted && it.status == "ready" }
                    ?: return@delete error(404, "garage_item_not_found")
                job.deleted = true
                Reply(204)
            }
            routes.get("$API/media/{id}/{kind}", host) { call ->
                val account = AuthRoutes.account(call)
                val job = jobs[call.params.getValue("id")]?.takeIf { it.status == "ready" && !it.deleted }
                    ?: return@get error(404, "media_not_found")
                if (account != null && account != job.account) return@get error(403, "forbidden")
                val bytes = when (call.params.getValue("kind").substringBefore('.')) {
                    "before" -> job.source
                    "after" -> render(job, 1.0)
                    "thumbnail" -> render(job, 0.25)
                    else -> return@get error(404, "media_not_found")
                }
                Reply(200, bytes, "image/jpeg")
            }
            routes.get("$API/public/render-shares/{token}", host) { call ->
                val job = shares[call.params.getValue("token")]?.let(jobs::get) ?: return@get error(404, "share_not_found")
                Reply(200, render(job, 1.0), "image/jpeg")
            }
        }
    }

    override fun forget(account: String) {
        jobs.values.removeAll { it.account == account }
    }

    private fun recognize(call: Call): Reply {
        AuthRoutes.requireAccount(call)
        val source = call.string("source") ?: return error(400, "invalid_request")
        val image = call.string("imageBase64") ?: return error(400, "invalid_request")
        val bytes = runCatching { java.util.Base64.getDecoder().decode(image) }.getOrNull() ?: return error(400, "invalid_image")
        val readable = runCatching { ImageIO.read(bytes.inputStream()) }.getOrNull() != null
        return json(200) {
            putJsonObject("report") {
                put("source", source)
                put("status", if (readable) "needs_confirmation" else "unavailable")
                putJsonObject("fields") {
                    if (readable) {
                        putJsonObject("make") { put("value", "Lada") }
                        putJsonObject("model") { put("value", "Vesta") }
                        putJsonObject("bodyStyle") { put("value", "sedan") }
                        putJsonObject("viewpoint") { put("value", "front_three_quarter") }
                    }
                }
                putJsonArray("issues") { if (!readable) add(JsonPrimitive("unreadable_image")) }
                putJsonArray("evidence") { addJsonObject { put("kind", "mgk_server_vehicle_recognizer") } }
            }
        }
    }

    private fun filmCatalog(call: Call): Reply {
        val items = runCatching { Json.parseToJsonElement(catalogFile.readText()).jsonArray }.getOrNull()
            ?: return error(404, "catalog_not_found")
        val itemsSha = sha256Hex(items.toString().toByteArray())
        val body = buildJsonObject {
            put("schemaVersion", 1)
            put("catalog", "films")
            put("revision", "films-v1.${itemsSha.take(12)}")
            put("itemsSha256", itemsSha)
            put("count", items.size)
            put("items", items)
        }.toString().toByteArray()
        val etag = "\"${sha256Hex(body)}\""
        if (call.header("If-None-Match") == etag) return Reply(304, headers = mapOf("ETag" to etag))
        return Reply(200, body, "application/json", mapOf("ETag" to etag, "X-Incar-Catalog-SHA256" to itemsSha))
    }

    private fun submit(call: Call): Reply {
        val account = AuthRoutes.requireAccount(call)
        val key = call.header("Idempotency-Key")?.takeIf(identifier::matches) ?: return error(400, "missing_key")
        jobs.values.firstOrNull { it.account == account && it.key == key && it.host == call.host }?.let {
            return json(200) { put("job", jobJson(it)) }
        }
        val parts = multipart(call) ?: return error(400, "invalid_request")
        val source = parts["sourceImage"]?.takeIf { it.isNotEmpty() } ?: return error(422, "missing_source")
        val look = runCatching { Json.parseToJsonElement(parts["look"]?.decodeToString().orEmpty()).jsonObject }.getOrNull()
            ?: return error(422, "invalid_look")
        if (call.header("X-InUCar-Studio") == "1" && WalletRoutes.studios[account] == null) return error(403, "studio_unavailable")
        // One render from today's allowance, else from the bonus.
        if (!WalletRoutes.spend(account)) return error(402, "no_credits")
        val kind = if (call.header("X-InUCar-Render-Kind") == "interior") "interior" else "exterior"
        val job = Job(UUID.randomUUID().toString(), account, key, call.host, kind, look, source, StandIn.now())
        jobs[job.id] = job
        return json(201) { put("job", jobJson(job)) }
    }

    private fun ownJob(call: Call): Job? {
        val account = AuthRoutes.requireAccount(call)
        return jobs[call.params.getValue("id")]?.takeIf { it.account == account }
    }

    private fun shareLink(call: Call, create: Boolean): Reply {
        val job = ownJob(call)?.takeIf { it.status == "ready" && !it.deleted } ?: return error(404, "render_not_found")
        // The status call knows only a share that was created; the app then creates it.
        if (job.share == null && !create) return error(404, "render_share_not_found")
        if (job.share == null && create) {
            val token = StandIn.token(32)
            job.share = token
            shares[token] = job.id
        }
        val token = job.share
        return json(200) {
            putJsonObject("job") { put("id", job.id); put("status", job.status) }
            if (token != null) putJsonObject("link") {
                put("url", "https://${job.host}$API/public/render-shares/$token")
                put("expiresAt", job.createdAt.plus(RETENTION).toString())
            }
        }
    }

    private fun garage(call: Call): Reply {
        val account = AuthRoutes.requireAccount(call)
        val limit = call.query["limit"]?.toIntOrNull()?.coerceIn(1, 20) ?: 20
        val ready = jobs.values.filter { it.account == account && it.status == "ready" && !it.deleted }.sortedByDescending { it.createdAt }
        val start = call.query["cursor"]?.let { cursor -> ready.indexOfFirst { it.id == cursor } + 1 } ?: 0
        val page = ready.drop(start).take(limit)
        val next = if (start + page.size < ready.size) page.lastOrNull()?.id else null
        return json(200, buildJsonObject {
            putJsonArray("items") {
                page.forEach { job ->
                    addJsonObject {
                        put("id", job.id)
                        put("renderJobId", job.id)
                        put("look", job.look)
                        put("createdAt", job.createdAt.toString())
                        put("expiresAt", job.createdAt.plus(RETENTION).toString())
                        put("downloadUrl", media(job, "after"))
                        put("sourceDownloadUrl", media(job, "before"))
                        put("thumbnailUrl", media(job, "thumbnail"))
                        put("kind", job.kind)
                        put("actualEngine", "stand-in")
                    }
                }
            }
            next?.let { put("nextCursor", it) }
        })
    }

    private fun jobJson(job: Job): JsonObject = buildJsonObject {
        put("id", job.id)
        put("status", job.status)
        put("creditState", if (job.status == "ready") "captured" else "reserved")
        put("kind", job.kind)
        put("look", job.look)
        put("expiresAt", job.createdAt.plus(RETENTION).toString())
        if (job.status == "ready") {
            put("downloadUrl", media(job, "after"))
            put("sourceDownloadUrl", media(job, "before"))
            put("thumbnailUrl", media(job, "thumbnail"))
        }
    }

    private fun media(job: Job, kind: String) = "https://${job.host}$API/media/${job.id}/$kind.jpg"

    /** The stand-in renderer: the submitted photo tinted with the look's colour, scaled by [scale]. */
    private fun render(job: Job, scale: Double): ByteArray {
        val photo = runCatching { ImageIO.read(job.source.inputStream()) }.getOrNull() ?: return job.source
        val tint = Color(tintOf(job.look))
        val width = (photo.width * scale).toInt().coerceAtLeast(1)
        val height = (photo.height * scale).toInt().coerceAtLeast(1)
        val out = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until height) for (x in 0 until width) {
            val rgb = photo.getRGB((x / scale).toInt().coerceAtMost(photo.width - 1), (y / scale).toInt().coerceAtMost(photo.height - 1))
            val r = (rgb shr 16) and 0xff; val g = (rgb shr 8) and 0xff; val b = rgb and 0xff
            val luma = (r * 299 + g * 587 + b * 114) / 1000
            out.setRGB(x, y, Color(
                (tint.red * luma / 255 + r) / 2, (tint.green * luma / 255 + g) / 2, (tint.blue * luma / 255 + b) / 2,
            ).rgb)
        }
        return ByteArrayOutputStream().use { stream -> ImageIO.write(out, "jpg", stream); stream.toByteArray() }
    }

    /** The film colour of the look (from the served catalog), else a fixed blue. */
    private fun tintOf(look: JsonObject): Int {
        val film = (look["filmId"] as? JsonPrimitive)?.contentOrNull
        val hex = film?.let { id ->
            runCatching {
                Json.parseToJsonElement(catalogFile.readText()).jsonArray
                    .map { it.jsonObject }.firstOrNull { (it["id"] as? JsonPrimitive)?.contentOrNull == id }
                    ?.let { (it["hex"] as? JsonPrimitive)?.contentOrNull }
            }.getOrNull()
        }
        return hex?.removePrefix("#")?.toIntOrNull(16) ?: 0x3A6EA5
    }

    /** The named parts of a multipart/form-data body. */
    private fun multipart(call: Call): Map<String, ByteArray>? {
        val boundary = call.header("Content-Type")?.substringAfter("boundary=", "")?.trim('"')?.takeIf { it.isNotEmpty() } ?: return null
        val body = call.body
        val delimiter = "--$boundary".toByteArray()
        val parts = mutableMapOf<String, ByteArray>()
        var start = indexOf(body, delimiter, 0)
        while (start >= 0) {
            val headerStart = start + delimiter.size + 2
            if (headerStart > body.size) break
            val next = indexOf(body, delimiter, headerStart)
            if (next < 0) break
            val headerEnd = indexOf(body, "\r\n\r\n".toByteArray(), headerStart)
            if (headerEnd in 0 until next) {
                val headers = body.copyOfRange(headerStart, headerEnd).decodeToString()
                val name = Regex("name=\"([^\"]+)\"").find(headers)?.groupValues?.get(1)
                if (name != null) parts[name] = body.copyOfRange(headerEnd + 4, next - 2)
            }
            start = next
        }
        return parts
    }

    private fun indexOf(data: ByteArray, pattern: ByteArray, from: Int): Int {
        outer@ for (i in from..data.size - pattern.size) {
            for (j in pattern.indices) if (data[i + j] != pattern[j]) continue@outer
            return i
        }
        return -1
    }
}
