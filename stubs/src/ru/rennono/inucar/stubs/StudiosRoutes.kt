/*
 * The stand-in backend (stubs/), studios directory area (studios-api.example): search with name,
 * city and nearby filters over an in-memory directory, a studio's card and logo, reports (signed
 * in) and the public trial lead form (Idempotency-Key, contact required). The membership check
 * (studio/member) is StudioTeamRoutes'.
 */
package ru.rennono.inucar.stubs

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.UUID
import javax.imageio.ImageIO
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive

object StudiosRoutes : RouteArea {
    private const val HOST = "studios-api.example"
    private const val API = "/api/ios/v1"

    private class Studio(
        val id: String, val name: String, val city: String, val address: String,
        val lat: Double, val lon: Double, val phone: String, val price: Int,
        val services: List<Pair<String, Int>>, val logo: Color?,
    )

    private val directory = listOf(
        Studio("l18kc0pjkkfw", "MGK Detailing", "Москва", "ул. Примерная, 1", 55.75, 37.61, "+7 900 000-00-01", 9000,
            listOf("Полировка кузова" to 15000, "Керамика" to 30000, "Тонировка" to 9000), Color(0xC8, 0xA0, 0x50)),
        Studio("a1b2c3d4e5f6", "Блеск Центр", "Москва", "пр. Тестовый, 10", 55.70, 37.50, "+7 900 000-00-02", 5000,
            listOf("Химчистка салона" to 8000, "Детейлинг-мойка" to 5000), null),
        Studio("z9y8x7w6v5u4", "Нева Плёнка", "Санкт-Петербург", "наб. Образцовая, 5", 59.93, 30.31, "+7 900 000-00-03", 12000,
            listOf("Оклейка капота плёнкой" to 12000), Color(0x40, 0x70, 0xC0)),
    )

    /** The name of the directory studio [id], or null. */
    fun studioName(id: String): String? = directory.firstOrNull { it.id == id }?.name
    val reports = mutableListOf<Pair<String, String>>()
    /** Stored leads by Idempotency-Key, so a resend stores nothing twice. */
    val leads = linkedMapOf<String, JsonObject>()

    private fun card(studio: Studio, distanceKm: Double? = null, full: Boolean = false): JsonObject = buildJsonObject {
        put("public_id", studio.id)
        put("name", studio.name)
        put("city", studio.city)
        put("address", studio.address)
        put("lat", studio.lat)
        put("lon", studio.lon)
        distanceKm?.let { put("distance_km", Math.round(it * 10) / 10.0) }
        put("phone", studio.phone)
        put("hours", "10:00–20:00")
        put("has_logo", studio.logo != null)
        put("services_count", studio.services.size)
        put("min_price_rubles", studio.price)
        if (full) {
            put("about", "Студия ${studio.name}: защита и уход за автомобилем.")
            putJsonArray("services") {
                studio.services.forEach { (name, price) ->
                    add(buildJsonObject { put("name", name); put("price_rubles", price); put("is_from", true) })
                }
            }
        }
    }

    private fun distance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val r = 6371.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
        return r * 2 * atan2(sqrt(a), sqrt(1 - a))
    }

    private fun png(color: Color): ByteArray {
        val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.color = color
        g.fillRect(0, 0, 64, 64)
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    override fun routes(routes: Routes) {
        routes.post("$API/studios/search", HOST) { call ->
            val body = if (call.body.isEmpty()) JsonObject(emptyMap()) else call.json
            val query = (body["query"] as? JsonPrimitive)?.takeIf { it.isString }?.content?.lowercase()
            val city = (body["city"] as? JsonPrimitive)?.takeIf { it.isString }?.content?.lowercase()
            val lat = (body["lat"] as? JsonPrimitive)?.doubleOrNull
            val lon = (body["lon"] as? JsonPrimitive)?.doubleOrNull
            val found = directory
                .filter { query == null || it.name.lowercase().contains(query) }
                .filter { city == null || it.city.lowercase() == city }
                .map { it to if (lat != null && lon != null) distance(lat, lon, it.lat, it.lon) else null }
                .sortedBy { it.second ?: 0.0 }
            json(200, buildJsonObject { put("studios", JsonArray(found.map { (studio, km) -> card(studio, km) })) })
        }
        routes.get("$API/studios/{id}", HOST) { call ->
            val studio = directory.firstOrNull { it.id == call.params["id"] } ?: return@get error(404, "not_found")
            json(200, buildJsonObject { put("studio", card(studio, full = true)) })
        }
        routes.get("$API/studios/{id}/logo", HOST) { call ->
            val studio = directory.firstOrNull { it.id == call.params["id"] } ?: return@get error(404, "not_found")
            val color = studio.logo ?: return@get error(404, "no_logo")
            Reply(200, png(color), "image/png")
        }
        routes.post("$API/studios/{id}/report", HOST) { call ->
            val account = AuthRoutes.requireAccount(call)
            if (directory.none { it.id == call.params["id"] }) return@post error(404, "not_found")
            val reason = call.string("reason") ?: return@post error(400, "invalid_request")
            reports += account to reason
            json(200) { put("ok", true) }
        }
        routes.post("$API/public/studio-leads", HOST) { call ->
            val key = call.header("Idempotency-Key") ?: return@post error(400, "invalid_request")
            leads[key]?.let { return@post json(200) { put("ok", true) } }
            val lead = call.json
            val phone = call.string("phone").orEmpty()
            val telegram = call.string("telegram").orEmpty()
            if (phone.isBlank() && telegram.isBlank()) return@post error(400, "contact_required")
            if (call.string("studioName").isNullOrBlank() || call.string("email").isNullOrBlank()) {
                return@post error(400, "invalid_request")
            }
            leads[key] = lead
            json(200) { put("ok", true); put("lead", UUID.randomUUID().toString()) }
        }
    }
}
